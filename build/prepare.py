#!/usr/bin/env python3
"""Build step that Maven runs in generate-sources (pom.xml, maven-antrun-plugin).

Maven puts no AAR on a class path and has no Android resource step, so this script:
  1. unzips each AAR that maven-dependency-plugin copied to target/aars/{main,test} once, and
     extracts its classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes);
  2. runs Debian's aapt over src/main/res and every AAR's res, writing R.java for the app and for each
     library package to target/generated-sources/r and the resources file that Robolectric loads to
     target/robolectric/resources.ap_, with a manifest merged from the app's and the test AARs'.

Usage: prepare.py <project.basedir>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"


def unzip_aar(aar, unpacked):
    """Unzips an AAR once into target/aar-unpacked/<name>."""
    dest = os.path.join(unpacked, os.path.basename(aar)[:-4])
    if not os.path.exists(os.path.join(dest, ".done")):
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        open(os.path.join(dest, ".done"), "w").close()
    return dest


def extract_classes(aar_dir, classes_dir):
    """Extracts the AAR's jars into a class directory; service files are merged, not overwritten."""
    marker = os.path.join(aar_dir, ".classes-" + os.path.basename(classes_dir))
    if os.path.exists(marker) and os.path.isdir(classes_dir):
        return
    jars = [os.path.join(aar_dir, "classes.jar")] + glob.glob(os.path.join(aar_dir, "libs", "*.jar"))
    for jar in jars:
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for info in z.infolist():
                if info.is_dir() or info.filename == "META-INF/MANIFEST.MF":
                    continue
                out = os.path.join(classes_dir, info.filename)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(info)
                if info.filename.startswith("META-INF/services/") and os.path.exists(out):
                    with open(out, "rb") as f:
                        old = f.read()
                    if data not in old:
                        data = old.rstrip(b"\n") + b"\n" + data
                with open(out, "wb") as f:
                    f.write(data)
    open(marker, "w").close()


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK_RES], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", out))


def fix_res(src, dest, known_attrs):
    """Copies an AAR's res with the two fixes API 29's aapt needs: <id> elements become items, and
    framework attributes newer than API 29 become local attributes in styleables and are dropped elsewhere."""
    def unknown(m):
        return m.group(1) not in known_attrs

    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            out = os.path.join(dest, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copy2(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                          lambda m: f'<attr name="android_{m.group(1)}" format="float"/>' if unknown(m) else m.group(0),
                          text)
            text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>',
                          lambda m: "" if unknown(m) else m.group(0), text)
            text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: "" if unknown(m) else m.group(0), text)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def manifest_package(aar_dir):
    path = os.path.join(aar_dir, "AndroidManifest.xml")
    if not os.path.exists(path):
        return None
    with open(path, encoding="utf-8") as f:
        m = re.search(r'package="([^"]+)"', f.read())
    return m.group(1) if m else None


def merged_manifest(base, target, test_dirs):
    """The app's manifest with the activities that test AARs declare (ui-test-manifest's
    ComponentActivity), as Gradle's manifest merger would add them for tests."""
    with open(os.path.join(base, "src", "main", "AndroidManifest.xml"), encoding="utf-8") as f:
        text = f.read()
    extra = []
    for d in test_dirs:
        path = os.path.join(d, "AndroidManifest.xml")
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                extra += re.findall(r"<activity\b[^>]*?/>|<activity\b[^>]*[^/]>.*?</activity>", f.read(), re.S)
    text = text.replace("</application>", "\n".join(extra) + "\n    </application>", 1)
    out = os.path.join(target, "robolectric", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write(text)
    return out


def main():
    base = os.path.abspath(sys.argv[1])
    target = os.path.join(base, "target")
    unpacked = os.path.join(target, "aar-unpacked")
    main_aars = sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = sorted(a for a in glob.glob(os.path.join(target, "aars", "test", "*.aar"))
                       if os.path.basename(a) not in main_names)

    main_dirs = [unzip_aar(a, unpacked) for a in main_aars]
    test_dirs = [unzip_aar(a, unpacked) for a in test_aars]
    for d in main_dirs:
        extract_classes(d, os.path.join(target, "classes"))
    for d in test_dirs:
        extract_classes(d, os.path.join(target, "test-classes"))

    known = framework_attrs()
    res_args, packages = [], []
    for d in main_dirs + test_dirs:
        res = os.path.join(d, "res")
        fixed = os.path.join(target, "aar-res", os.path.basename(d))
        if os.path.isdir(res) and os.listdir(res):
            if not os.path.isdir(fixed):
                fix_res(res, fixed, known)
            res_args += ["-S", fixed]
            pkg = manifest_package(d)
            if pkg and pkg not in packages:
                packages.append(pkg)
    manifest = merged_manifest(base, target, test_dirs)
    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK_RES, "-S", os.path.join(base, "src", "main", "res")] + res_args
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", r_dir, "--extra-packages", ":".join(packages),
            "-F", os.path.join(target, "robolectric", "resources.ap_")]
    subprocess.run(cmd, check=True)


if __name__ == "__main__":
    main()
