#!/usr/bin/env python3
"""The Android part of the Maven build (pom.xml runs it at generate-sources).

Maven puts no AAR on a class path, so this unpacks each AAR's classes.jar and libs/*.jar into
target/classes (test-only AARs into target/test-classes), then compiles the app's resources with
the AARs' resources through Debian's aapt into target/resources.ap_ and the R classes into
target/generated-sources/r, and writes the file through which Robolectric finds the app.
"""
import io, os, re, shutil, subprocess, sys, zipfile

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(root, 'target')
aars = os.path.join(target, 'aars')
framework = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(aar, into):
    """Extracts the AAR's classes.jar and libs/*.jar contents into the folder."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                zipfile.ZipFile(io.BytesIO(z.read(name))).extractall(into)


def unpack_res(aar, into):
    """Extracts res/ fixed for aapt 1; returns the res folder and the manifest's package."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        for name in names:
            data = z.read(name)
            if name.endswith('.xml'):
                text = data.decode('utf-8')
                # aapt 1 knows neither android:lStar nor <id name="x"/> in values.
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
                text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                data = text.encode('utf-8')
            path = os.path.join(into, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)
    return (os.path.join(into, 'res') if names else None), package


def main():
    main_dir, test_dir = os.path.join(aars, 'main'), os.path.join(aars, 'test')
    main_aars = sorted(os.listdir(main_dir))
    res_dirs, packages = [], []
    shutil.rmtree(os.path.join(aars, 'res'), ignore_errors=True)
    for name in main_aars:
        aar = os.path.join(main_dir, name)
        unpack_classes(aar, os.path.join(target, 'classes'))
        res, package = unpack_res(aar, os.path.join(aars, 'res', name[:-4]))
        if res:
            res_dirs.append(res)
        packages.append(package)
    for name in sorted(os.listdir(test_dir)):
        if name not in main_aars:
            unpack_classes(os.path.join(test_dir, name), os.path.join(target, 'test-classes'))

    generated = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    manifest = os.path.join(root, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(target, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest, '-S', os.path.join(root, 'src', 'main', 'res')]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-I', framework, '-J', generated, '-F', apk,
                '--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(command, check=True)
    # The app's own R.java is kept in src/main/java with its pinned ids.
    os.remove(os.path.join(generated, 'store', 'dotaistudio', 'tv', 'R.java'))

    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
                'android_custom_package=store.dotaistudio.tv\n')


main()
