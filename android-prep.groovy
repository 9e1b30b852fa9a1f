// Runs inside Maven (gmavenplus, phase generate-sources, dependencies already resolved). Re-run safe; `mvn clean` after editing.
// 1. unpacks every resolved .aar to target/aar/, swaps the artifact's file for its classes.jar and marks it
//    "added to classpath", so kotlinc/javac/surefire see it (Maven ignores type=aar otherwise); libs/*.jar too;
// 2. makes aar res digestible by aapt1 + API-29 framework-res (sanitizeRes);
// 3. runs aapt over own res + Capacitor res + every aar's res -> full R for com.fendator.capacitor and
//    com.getcapacitor.android, target/aapt/resources.ap_; then the example host app (example/: its manifest
//    merged with the library's, its assets) -> target/aapt/example-resources.ap_, which Robolectric runs;
// 4. writes each aar's own R from its R.txt, and Robolectric's com/android/tools/test_config.properties.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def fail = { String msg -> throw new IllegalStateException(msg) }
def pkgOf = { String manifestText -> (manifestText =~ /package="([^"]+)"/)[0][1] }
def p = project.properties
def target = new File(project.build.directory)
def capDir = new File(p['capacitor.dir'])
if (!capDir.isDirectory()) fail("missing ${capDir}: run 'npm ci' first")
if (!new File(p['aapt.framework']).isFile() || !System.getenv('PATH').split(':').any { new File(it, 'aapt').canExecute() })
    fail("needs Debian's aapt + framework-res.apk: apt-get install -y aapt android-framework-res")

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) { f.mkdirs() } else { f.parentFile.mkdirs(); f.withOutputStream { it << z.getInputStream(e) } }
        }
    }
}
// Debian's aapt is aapt1 with an API-29 framework-res.apk; AARs are built by aapt2 for newer APIs.
def sanitizeRes = { File res ->
    res.listFiles()?.each { d ->
        def v = (d.name =~ /-v(\d+)/); if (v.find() && (v.group(1) as int) > 29) { d.deleteDir(); return }
        if (!d.name.startsWith('values')) return
        d.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            def t = f.getText('UTF-8')
            def o = t
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')           // aapt2-only <id>
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '<attr name="android_lStar" format="float"/>') // API 31 attr; keeps R field *_android_lStar
            t = t.replaceAll(/<attr\s+format="[^"]*"\s+name="android:lStar"\s*\/>/, '<attr name="android_lStar" format="float"/>')
            t = t.replaceAll(/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]+")/, '$1$2')   // no format on android: attrs
            t = t.replaceAll(/(<attr\b[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"/, '$1')
            if (t != o) f.write(t, 'UTF-8')
        }
    }
}
def jarHandler = new DefaultArtifactHandler('jar'); jarHandler.addedToClasspath = true
def resDirs = [], libSymbols = [:], extras = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) { unzip(a.file, dir); sanitizeRes(new File(dir, 'res')) }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) { classes.parentFile.mkdirs(); new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close() }
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId + '-libs-' + j.name - '.jar', a.version, a.scope, 'jar', null, jarHandler)
        x.file = j; extras << x
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.isFile() && rtxt.length() > 0) {
        def pkg = pkgOf(new File(dir, 'AndroidManifest.xml').text)
        (libSymbols[pkg] = libSymbols[pkg] ?: [] as LinkedHashSet).addAll(rtxt.readLines().collect { it.split(' ')[1..2].join(' ') })
    }
}
if (extras) project.setResolvedArtifacts(new LinkedHashSet(project.artifacts + extras))

// --- aapt ---
def gen = new File(target, 'generated-sources/aapt'); gen.deleteDir(); gen.mkdirs()
def out = new File(target, 'aapt'); out.mkdirs()
def copyAssets = { File assets, List<File> sources ->
    assets.deleteDir(); assets.mkdirs()
    sources.findAll { it.isDirectory() }.each { src ->
        src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def t = new File(assets, src.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs(); t.bytes = f.bytes
        }
    }
    assets
}
def libAssets = [new File(capDir, 'assets'), new File(project.basedir, 'src/main/assets')]
def runAapt = { File assets, List args ->
    def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-I', p['aapt.framework'], '-A', assets.path,
               '-S', new File(project.basedir, 'src/main/res').path, '-S', new File(capDir, 'res').path] +
              resDirs.collectMany { ['-S', it.path] } + args
    def proc = cmd.collect { it.toString() }.execute()
    def sout = new StringBuilder(), serr = new StringBuilder()
    proc.waitForProcessOutput(sout, serr)
    if (proc.exitValue() != 0) fail("aapt failed (${proc.exitValue()}):\n${serr}\n${sout}")
}
log.info("aapt: ${resDirs.size()} aar res dirs; R for ${libSymbols.size()} aar packages")
// Like Gradle: ${applicationId} in the library manifest is the app's package.
def libManifestText = new File(project.basedir, 'src/main/AndroidManifest.xml').text
libManifestText = libManifestText.replace('${applicationId}', pkgOf(libManifestText))
def manifest = new File(out, 'AndroidManifest.xml'); manifest.text = libManifestText
def apk = new File(out, 'resources.ap_')
runAapt(copyAssets(new File(out, 'assets'), libAssets), ['-m', '-M', manifest, '-J', gen, '-F', apk, '--output-text-symbols', out,
         '--extra-packages', 'com.getcapacitor.android'])
// The example host app: its manifest with the library's permissions, queries and components merged in (what the
// manifest merger does in an app build), its assets; same res => same ids, packaged for Robolectric.
def example = new File(project.basedir, 'example')
def exampleText = new File(example, 'AndroidManifest.xml').text
def libApp = (libManifestText =~ /(?s)<application>(.*)<\/application>/)[0][1]
def libTop = (libManifestText =~ /(?s)<manifest[^>]*>(.*?)<application>/)[0][1].replaceAll(/<uses-sdk[^>]*\/>/, '').trim()
exampleText = exampleText.replaceFirst(/(?s)(<application[^>]*>)/, java.util.regex.Matcher.quoteReplacement(libTop) + '\n\n    $1' + java.util.regex.Matcher.quoteReplacement(libApp))
manifest = new File(out, 'example/AndroidManifest.xml'); manifest.parentFile.mkdirs(); manifest.text = exampleText
apk = new File(out, 'example-resources.ap_')
def chk = new File(out, 'example'); chk.mkdirs()
runAapt(copyAssets(new File(out, 'example-assets'), libAssets + new File(example, 'assets')),
        ['-m', '-M', manifest, '-F', apk, '-J', chk, '--output-text-symbols', chk])
if (new File(chk, 'R.txt').text != new File(out, 'R.txt').text) fail('example manifest changed resource ids')
// Robolectric "binary resources" build-system API (read from the test classpath)
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
           "android_custom_package=${pkgOf(manifest.text)}\n"
// Each aar's own R class (its code reads e.g. androidx.appcompat.R.styleable.*), like AGP: the symbols listed
// in the aar's R.txt, with the ids aapt just assigned (target/aapt/R.txt).
def ids = [:]
new File(out, 'R.txt').eachLine { l -> def f = l.split(' ', 4); ids[f[1] + ' ' + f[2]] = [f[0], f[3]] }
libSymbols.each { pkg, syms ->
    def missing = syms.findAll { !ids[it] }
    if (missing) log.warn("R ${pkg}: ${missing.size()} symbols of its R.txt not defined by the resolved res (version skew), skipped: ${missing.take(5)}")
    def byType = (syms - missing).groupBy { it.split(' ')[0] }
    def src = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
    byType.each { type, names ->
        src << "  public static final class ${type} {\n"
        names.each { k -> def (jt, v) = ids[k]; src << "    public static final ${jt} ${k.split(' ')[1]} = ${v};\n" }
        src << "  }\n"
    }
    def f = new File(gen, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs(); f.text = src << "}\n"
}
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(capDir, 'java').path)
project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)
