package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.service.DispatcherLogItem

class LiveLogItemContent(
  private val items: List<DispatcherLogItem>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Two bits per argument: scope uses 2 for unchanged and 4 for changed, index uses 16 and 32;
    // they are filled only when the caller left them zero.
    if ((changed and 6) == 0) {
      dirty = (if (composer.changed(scope)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // Skip when neither the scope nor the index changed
    if ((dirty and 0x93) == 146 && composer.skipping) {
      // Reached only with 2, 16 and 128 set and 1 clear. When changed is 0, dirty is at most 36,
      // so it never skips.
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-632812321, dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
    }
    // index must be below items.size, or get throws before the group opens.
    val item = items[index]
    // Must be closed by endReplaceGroup before the trace ends.
    composer.startReplaceGroup(-188054529)
    sourceInformation(composer, "C*300@12588L24:CampaignExecutionScreen.kt#2thlc2")
    LiveLogItemView(item,
        composer, 0)
    composer.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
