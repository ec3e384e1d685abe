#!/usr/bin/env bash
# Prepares the Android parts that Maven can't. Many AndroidX POMs name AAR-only artifacts as jars: for each, the
# AAR's classes are written as that jar into the local Maven repository. Then the classes of every AAR the pom
# needs are merged into .android/aar-classes.jar (test-only ones into aar-test-classes.jar), and the app's and the
# libraries' resources are linked with Debian's aapt into R.java and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf .android && mkdir -p .android
python3 - <<'EOF'
import io, os, re, subprocess, zipfile
out = ".android"
mvn = ["mvn", "-B", "-q"]
repo = os.path.expanduser("~/.m2/repository")
copy = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies"

def classes(aar):
    """The AAR's classes.jar with its libs/*.jar merged in, as (name, bytes) pairs."""
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                inner = zipfile.ZipFile(io.BytesIO(z.read(entry)))
                for name in inner.namelist():
                    if not name.endswith("/") and name != "META-INF/MANIFEST.MF":
                        yield name, inner.read(name)

def write_jar(path, aars):
    seen = set()
    with zipfile.ZipFile(path, "w") as jar:
        for aar in aars:
            for name, data in classes(aar):
                if name not in seen:
                    seen.add(name)
                    jar.writestr(name, data)

def resolve(scope):
    """The dependency files of that scope, in the repository's layout under .android/deps/<scope>."""
    run = subprocess.run(mvn + [copy, "-Dmdep.useRepositoryLayout=true", f"-DincludeScope={scope}",
                                f"-DoutputDirectory={out}/deps/{scope}"], capture_output=True, text=True)
    return run, [os.path.join(d, f)[len(f"{out}/deps/{scope}/"):] for d, _, fs in os.walk(f"{out}/deps/{scope}") for f in fs]

for attempt in range(20):
    run, files = resolve("test")
    if run.returncode == 0:
        break
    missing = re.findall(r"([\w.-]+):([\w.-]+):jar:([\w.-]+)", "".join(
        re.split(r"could not be resolved:|Could not find artifact|bulk-sms:jar:1.0:", l, 1)[-1] for l in run.stdout.splitlines() if re.search("could not be resolved|Could not find artifact|was not found", l)))
    if not missing:
        raise SystemExit(run.stdout)
    # Fetch those artifacts as AARs through a throw-away pom; each one's jar is left empty, as its classes go
    # into the merged jars below.
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>"
                   "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                   for g, a, v in set(missing))
    with open(f"{out}/fetch.xml", "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>fetch</artifactId>"
                f"<version>1</version><dependencies>{deps}</dependencies></project>")
    subprocess.run(mvn + ["-f", f"{out}/fetch.xml", "dependency:resolve"], check=True)
    for g, a, v in set(missing):
        zipfile.ZipFile(f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.jar", "w").close()
else:
    raise SystemExit("dependencies did not resolve")

def aars(files):
    """Every AAR among the files, also where a POM named it as a jar."""
    found = {f[:-4] + ".aar" for f in files if f.endswith((".aar", ".jar")) and os.path.exists(f"{repo}/{f[:-4]}.aar")}
    # Where one library comes in two versions or under two names, the newer classes and resources win.
    version = lambda f: ([int(x) for x in re.findall(r"\d+", f.split("/")[-2].split("-")[0])], "-" not in f.split("/")[-2])
    return [f"{repo}/{f}" for f in sorted(found, key=version, reverse=True)]

main = aars(resolve("runtime")[1])
every = aars(files)
write_jar(f"{out}/aar-classes.jar", main)
write_jar(f"{out}/aar-test-classes.jar", [a for a in every if a not in main])

packages, res_dirs = [], []
for aar in every:
    with zipfile.ZipFile(aar) as z:
        resources = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if not resources:
            continue
        packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1))
        target = f"{out}/res/{os.path.basename(aar)[:-4]}"
        for entry in resources:
            path = os.path.join(target, entry[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(entry)
            if entry.startswith("res/values"):
                # aapt 1 knows no <id name="x"/> shorthand
                data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)
                # Debian's framework-res.apk (API 29) has no android:lStar (API 31); only the compat colour
                # state list inflater, unused from API 23 on, reads it.
                data = data.replace(b'<attr name="android:lStar"/>', b"")
            open(path, "wb").write(data)
        res_dirs.append(target)
os.makedirs(f"{out}/r")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "--min-sdk-version", "26",
        "--target-sdk-version", "34", "--extra-packages", ":".join(sorted(set(packages))),
        "-J", f"{out}/r", "-F", f"{out}/resources.ap_"]
subprocess.run(cmd, check=True)
os.makedirs(f"{out}/test-config/com/android/tools")
with open(f"{out}/test-config/com/android/tools/test_config.properties", "w") as f:
    f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
            f"android_resource_apk={os.path.abspath(out + '/resources.ap_')}\n"
            "android_custom_package=com.example\n")
EOF
