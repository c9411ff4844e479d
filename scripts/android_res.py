#!/usr/bin/env python3
"""Build step for Maven (generate-sources): unpacks the AARs that the dependency plugin copied and
makes R.java for the library and each AAR, and the resource apk, with Debian's aapt.

Usage: android_res.py <project dir> <build dir>
- main AARs: classes.jar and libs/*.jar go into classes/; test-only AARs into test-classes/
- resources: the library's src/main/res first, then each AAR's res (normalised for aapt 1)
- writes the merged manifest and com/android/tools/test_config.properties for Robolectric
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'in.renbetix.portfolio_tracker_sdk'


def unpack(aar, work, classes):
    dest = os.path.join(work, os.path.basename(aar)[:-len('.aar')])
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
    return dest


def normalise(src, dest):
    """Copies an AAR's res, rewriting what aapt 1 rejects; returns the @id/ names it refers to."""
    refs = set()
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(src, dest)
    for path in glob.glob(os.path.join(dest, '**', '*.xml'), recursive=True):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        refs.update(re.findall(r'"@id/([\w.]+)"', text))
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', fixed)
            fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', fixed)
            if fixed != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(fixed)
    return refs


def main():
    basedir, target = sys.argv[1], sys.argv[2]
    work = os.path.join(target, 'aar-unpacked')
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    main_aars = sorted(glob.glob(os.path.join(target, 'aars', 'main', '*.aar')))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, 'aars', 'test', '*.aar')))
                 if os.path.basename(a) not in names]
    for aar in test_aars:
        unpack(aar, work, test_classes)

    res_dirs, packages, app_parts, ids = [], [], [], set()
    for aar in main_aars:
        dest = unpack(aar, work, classes)
        with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as f:
            manifest = f.read()
        app = re.search(r'<application[^>]*>(.*?)</application>', manifest, re.S)
        if app:
            app_parts.append(app.group(1))
        res = os.path.join(dest, 'res')
        if any(files for _, _, files in os.walk(res)):
            ids |= normalise(res, os.path.join(target, 'aar-res', os.path.basename(dest)))
            res_dirs.append(os.path.join(target, 'aar-res', os.path.basename(dest)))
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

    # Ids that AAR layouts use as @id/x before any @+id/x: declared once, as the last overlay.
    ids_res = os.path.join(target, 'aar-ids')
    os.makedirs(os.path.join(ids_res, 'values'), exist_ok=True)
    with open(os.path.join(ids_res, 'values', 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n%s</resources>\n'
                % ''.join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))

    with open(os.path.join(basedir, 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8') as f:
        manifest = f.read()
    merged = os.path.join(target, 'AndroidManifest.xml')
    with open(merged, 'w', encoding='utf-8') as f:
        f.write(manifest.replace('</manifest>',
                                 '<application>%s</application>\n</manifest>' % ''.join(app_parts)))

    r_dir = os.path.join(target, 'generated-sources', 'r')
    apk = os.path.join(target, 'resources.ap_')
    os.makedirs(r_dir, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged, '-I', FRAMEWORK_RES,
               '-S', os.path.join(basedir, 'src', 'main', 'res')]
    for res in res_dirs + [ids_res]:
        command += ['-S', res]
    command += ['--extra-packages', ':'.join(packages), '-J', r_dir, '-F', apk]
    subprocess.run(command, check=True)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (os.path.abspath(merged), os.path.abspath(apk), PACKAGE))


if __name__ == '__main__':
    main()
