#!/usr/bin/env python3
"""Unpacks the AARs Maven copied, puts their classes on the class path, and writes the R classes
(com.pelrelio.genio.R and each library package's R) and the resource apk Robolectric reads.

Usage: aapt.py <target folder>
  <target>/aar/*.aar       main AARs (copied by maven-dependency-plugin), unpacked to <target>/aar/<name>/
  <target>/aar-test/*.aar  test-only AARs: their classes go to <target>/test-classes only
Debian's aapt (version 1) links against Debian's framework-res.apk. It rejects `<id name="x"/>` in
values files: those are rewritten to `<item type="id" name="x"/>` in the unpacked copy first.
"""
import io, os, re, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar_dir, classes_dir):
    """Unpacks each AAR into a folder of its name and its jars' classes into classes_dir."""
    folders = []
    if not os.path.isdir(aar_dir):
        return folders
    os.makedirs(classes_dir, exist_ok=True)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith('.aar'):
            continue
        folder = os.path.join(aar_dir, name[:-4])
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            aar.extractall(folder)
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                        for item in jar.namelist():
                            if item.endswith('.class') and not item.startswith('META-INF/'):
                                jar.extract(item, classes_dir)
        folders.append(folder)
    return folders


def main(target):
    folders = unpack(os.path.join(target, 'aar'), os.path.join(target, 'classes'))
    unpack(os.path.join(target, 'aar-test'), os.path.join(target, 'test-classes'))
    res_dirs, packages = [], []
    for folder in folders:
        manifest = os.path.join(folder, 'AndroidManifest.xml')
        if not os.path.isfile(manifest):
            continue
        with open(manifest, encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        res = os.path.join(folder, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        res_dirs.append(res)
        for dirpath, _, files in os.walk(res):
            if not os.path.basename(dirpath).startswith('values'):
                continue
            for file in files:
                path = os.path.join(dirpath, file)
                with open(path, encoding='utf-8') as f:
                    text = f.read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    with open(path, 'w', encoding='utf-8') as f:
                        f.write(fixed)
    r_dir = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(r_dir, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '-J', r_dir,
               '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
               '-S', os.path.join(ROOT, 'src/main/res')]
    for res in res_dirs:
        command += ['-S', res]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    command += ['--auto-add-overlay', '-I', FRAMEWORK, '-F', os.path.join(target, 'genio.apk')]
    if packages:
        command += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(command, check=True)


if __name__ == '__main__':
    main(sys.argv[1])
