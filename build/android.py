#!/usr/bin/env python3
"""Android side of the Maven build, run by exec-maven-plugin at generate-sources from the project
root. Unpacks every AAR that maven-dependency-plugin copied to target/aars: its classes.jar goes
into target/classes (on the main and test class paths), its res/ is rewritten where Debian's aapt
v1 can't read it, then one aapt call links the app's res with all of them against Debian's
framework-res.apk into target/resources.ap_ (loaded by Robolectric) and writes R for the app and
each library under target/generated-sources/r."""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
AARS, WORK, CLASSES = "target/aars", "target/android/aar", "target/classes"
GEN, APK = "target/generated-sources/r", "target/resources.ap_"


def unpack():
    shutil.rmtree(WORK, ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    libs = []
    for aar in sorted(glob.glob(f"{AARS}/*.aar")):
        d = f"{WORK}/{os.path.basename(aar)[:-4]}"
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        if os.path.exists(f"{d}/classes.jar"):
            with zipfile.ZipFile(f"{d}/classes.jar") as z:
                z.extractall(CLASSES, [n for n in z.namelist() if n.endswith(".class")])
        pkg = ET.parse(f"{d}/AndroidManifest.xml").getroot().get("package")
        if os.path.isdir(f"{d}/res") and os.listdir(f"{d}/res"):
            rewrite(f"{d}/res")
            libs.append((pkg, f"{d}/res"))
    return libs


def rewrite(res):
    """What aapt v1 (framework of API 29) can't read in these AARs, and its working rewrite."""
    for d in glob.glob(f"{res}/*-v*"):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(d)
    files = glob.glob(f"{res}/**/*.xml", recursive=True)
    macros = {}
    for f in files:
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()))
    for f in files:
        t = open(f, encoding="utf-8").read()
        t = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", t)
        while "@macro/" in t:
            t = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], t)
        t = re.sub(r'<id name="([^"]+)"\s*(/>|></id>)', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
        t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
        t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if "/layout" in f:
            t = t.replace('"@id/', '"@+id/')
        open(f, "w", encoding="utf-8").write(t)


def link(libs):
    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-S", "src/main/res"]
    for _, res in libs:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-J", GEN, "--extra-packages", ":".join(sorted({p for p, _ in libs})), "-F", APK]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit(r.stderr)


if __name__ == "__main__":
    link(unpack())
