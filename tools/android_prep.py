#!/usr/bin/env python3
"""Android side of the Maven build (run by exec-maven-plugin in generate-sources).

1. Lays out target/generated-sources/main: the main sources (src/main/java and stubs/main/java) less the
   folders the pom leaves out, as links, so that javac and kotlinc see one list.
2. Unpacks every AAR that maven-dependency-plugin copied to target/aars: its classes.jar (and libs/*.jar)
   into target/classes, its res/ rewritten for Debian's aapt.
3. Runs aapt over the project's res and the libraries' res: R.java for each package that reads R, and the
   resource apk that Robolectric loads (com/android/tools/test_config.properties on the test class path).
Usage: android_prep.py BASEDIR [LEFT-OUT FOLDERS...]
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
# Project packages that import an aapt-made R (the five hand-written R classes are not among them).
PROJECT_R_PACKAGES = [
    "com.alletec.doris.ui", "com.alletec.doris.custom.ui", "com.alletec.doris.common.ad",
    "com.alletec.doris.ext.audioonly", "com.alletec.doris.ext.yossai",
    "com.telrorix.connect", "com.telrorix.vespergrid",
]


def link_sources(base, target, leftout):
    out = os.path.join(target, "generated-sources", "main")
    shutil.rmtree(out, ignore_errors=True)
    for root_name in ("src/main/java", "stubs/main/java"):
        root = os.path.join(base, root_name)
        for dirpath, _, files in os.walk(root):
            rel_dir = os.path.relpath(dirpath, root)
            for name in files:
                if not name.endswith((".java", ".kt")):
                    continue
                rel = os.path.normpath(os.path.join(rel_dir, name))
                if any(rel == p or rel.startswith(p.rstrip("/") + "/") for p in leftout):
                    continue
                dest = os.path.join(out, rel)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                os.symlink(os.path.join(dirpath, name), dest)


def rewrite_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*>\s*</id>', r"\1/>", text)
    text = re.sub(r"</id>", "</item>", text)
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)

    def styleable(m):
        seen, lines = set(), []
        body = re.sub(r"<!--.*?-->", "", m.group(2), flags=re.S)
        body = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', body)
        for attr in re.finditer(r"<attr\b(?:[^>]*?/>|[^>]*?(?<!/)>.*?</attr>)", body, re.S):
            name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
            if name not in seen:
                seen.add(name)
                lines.append(attr.group(0))
        return m.group(1) + "\n".join(lines) + m.group(3)

    return re.sub(r"(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", styleable, text, flags=re.S)


def rewrite_res(src, dst):
    macros = {}
    for dirpath, _, files in os.walk(src):
        for name in files:
            if name.endswith(".xml") and os.path.basename(dirpath).startswith("values"):
                with open(os.path.join(dirpath, name), encoding="utf-8") as f:
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                        macros[m.group(1)] = m.group(2)
    for dirpath, _, files in os.walk(src):
        folder = os.path.basename(dirpath)
        version = re.search(r"-v(\d+)", folder)
        if dirpath == src or (version and int(version.group(1)) >= 30):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in files:
            path = os.path.join(dirpath, name)
            target = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, target)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            if folder.startswith("values"):
                text = rewrite_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(target, "w", encoding="utf-8") as f:
                f.write(text)


def unpack_aars(target):
    aars = os.path.join(target, "aars")
    classes = os.path.join(target, "classes")
    res_root = os.path.join(target, "aar-res")
    stamp = os.path.join(res_root, ".done")
    names = sorted(n for n in os.listdir(aars) if n.endswith(".aar")) if os.path.isdir(aars) else []
    packages, res_dirs, readers = [], [], set()
    rebuild = not os.path.exists(stamp) or open(stamp).read().split("\n\n")[0] != "\n".join(names)
    if not rebuild:
        readers = set(open(stamp).read().split("\n\n")[1].split())
    if rebuild:
        shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    for name in names:
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res_dir = os.path.join(res_root, name[:-4])
            if any(n.startswith("res/") and not n.endswith("/") for n in aar.namelist()):
                res_dirs.append(res_dir)
            if not rebuild:
                continue
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(aar.open(entry)) as jar:
                        for member in jar.namelist():
                            if not member.startswith("META-INF/") or member.endswith(".kotlin_module"):
                                jar.extract(member, classes)
                            if member.endswith(".class"):
                                for ref in re.findall(rb"L?([A-Za-z0-9_/$]+)/R\$[a-z]+", jar.read(member)):
                                    readers.add(ref.decode().replace("/", "."))
            raw = os.path.join(target, "aar-raw", name[:-4])
            aar.extractall(raw, [n for n in aar.namelist() if n.startswith("res/")])
            if os.path.isdir(os.path.join(raw, "res")):
                rewrite_res(os.path.join(raw, "res"), res_dir)
    if rebuild:
        with open(stamp, "w") as f:
            f.write("\n".join(names) + "\n\n" + " ".join(sorted(readers)))
    # R is made only for the library packages whose classes read it.
    return [p for p in packages if p in readers], res_dirs


def tree_digest(paths):
    digest = hashlib.sha1()
    for path in filter(os.path.exists, paths):
        for d, dirs, files in sorted(os.walk(path)) if os.path.isdir(path) else [("", [], [path])]:
            for f in sorted(files):
                digest.update(os.path.join(d, f).encode() + open(os.path.join(d, f), "rb").read())
    return digest.hexdigest()


def run_aapt(base, target, packages, res_dirs):
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    inputs = tree_digest([manifest, os.path.join(base, "src", "main", "res"), os.path.join(target, "aar-res", ".done")])
    inputs_stamp = os.path.join(target, "android", "inputs.sha1")
    if os.path.exists(inputs_stamp) and open(inputs_stamp).read() == inputs:
        return
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "android", "resources.ap_")
    os.makedirs(os.path.dirname(apk), exist_ok=True)
    own_res = os.path.join(target, "android", "res")
    shutil.rmtree(own_res, ignore_errors=True)
    os.makedirs(own_res)
    rewrite_res(os.path.join(base, "src", "main", "res"), own_res)
    extra = sorted(set(packages + PROJECT_R_PACKAGES))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "--non-constant-id",
           "-M", manifest, "-S", own_res]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK_RES, "-J", gen, "-F", apk, "--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)
    # android:lStar (API 31) is dropped from the styleables above, but androidx.core's ColorStateListInflaterCompat
    # reads R.styleable.ColorStateListItem_android_lStar for every colour state list (AppCompat tints, SwitchCompat):
    # give it the index of the app's own lStar attribute, which the rewritten resources carry instead.
    core_r = os.path.join(gen, "androidx", "core", "R.java")
    if os.path.exists(core_r):
        text = open(core_r, encoding="utf-8").read()
        m = re.search(r"public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);", text)
        if m and "ColorStateListItem_android_lStar" not in text:
            text = text.replace(m.group(0), m.group(0) + "\n        public static int ColorStateListItem_android_lStar=%s;" % m.group(1))
            with open(core_r, "w", encoding="utf-8") as f:
                f.write(text)
    # R is compiled here, once for each set of resources, into target/classes (its ids are not constants, so
    # code compiled earlier reads the new ones): javac and kotlinc then see R on the class path.
    sources = sorted(os.path.join(d, f) for d, _, files in os.walk(gen) for f in files)
    digest = hashlib.sha1(b"".join(open(s, "rb").read() for s in sources)).hexdigest()
    stamp = os.path.join(target, "android", "r.sha1")
    if not os.path.exists(stamp) or open(stamp).read() != digest:
        subprocess.run(["javac", "--release", "17", "-nowarn", "-d", os.path.join(target, "classes")] + sources,
                       check=True)
        with open(stamp, "w") as f:
            f.write(digest)
    with open(inputs_stamp, "w") as f:
        f.write(inputs)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (apk, manifest, package))


def main():
    base = os.path.abspath(sys.argv[1])
    leftout = " ".join(sys.argv[2:]).split()
    target = os.path.join(base, "target")
    link_sources(base, target, leftout)
    packages, res_dirs = unpack_aars(target)
    run_aapt(base, target, packages, res_dirs)


if __name__ == "__main__":
    main()
