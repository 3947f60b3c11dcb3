// Build step (generate-sources): Maven cannot use .aar files, so each one is unpacked, its
// classes.jar takes the artifact's place on the classpath, and Debian's aapt makes R for the app
// and every library package, plus the resource table (resources.ap_) that Robolectric loads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def resDirs = []
def packages = []

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}")
    if (!dir.exists()) ant.unzip(src: a.file, dest: dir)
    def jar = new File(dir, 'classes.jar')
    a.file = jar
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.language = 'java'
    a.artifactHandler = handler
    if (a.scope == 'test') return
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
    packages << pkg
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        // aapt v1 wants <item type="id">, and knows no android:lStar (API 31).
        def fixed = new File(dir, 'res-fixed')
        if (!fixed.exists()) {
            ant.copy(todir: fixed) { fileset(dir: res) }
            fixed.eachFileRecurse { f ->
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                                   .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                }
            }
        }
        resDirs << fixed
    }
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', gen.path, '-F', apk.path, '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def out = new StringBuffer()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$out")
project.addCompileSourceRoot(gen.path)

// Robolectric finds the app's resources and manifest through this file on the test classpath.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.path}\n"
