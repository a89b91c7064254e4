// Stand-in for the maker's daemon release server and its install.py, which can't be had: an HTTPS
// server on localhost with a self-signed certificate, serving a stand-in installer for one version
// at /api/daemon/releases/<version>/install.py. The installer records enrollments under stateDir.
package standin.release

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Serves [version]'s installer on a free port of 127.0.0.1. [certificateFile] holds the
 * certificate as PEM, for SSL_CERT_FILE of the installer's run.
 */
class ReleaseServer(private val version: String, private val stateDir: File) : Closeable {
  val certificateFile: File = File.createTempFile("release-server", ".pem").apply { deleteOnExit() }

  /** The installer's source: reads the enrollment from stdin, checks it, and records or only verifies it. */
  val installer: ByteArray = """
import sys, os, json, uuid, base64, socket
VERSION = ${quote(version)}
STATE = ${quote(File(stateDir, "enrollments").absolutePath)}
request = json.loads(sys.stdin.read())
enrollment = request['enrollment']
enrollment_id = str(uuid.UUID(enrollment['enrollmentId']))
if enrollment['version'] != VERSION:
    sys.stderr.write('release_unavailable\n')
    sys.exit(1)
if not request.get('verifyOnly'):
    os.makedirs(STATE, exist_ok=True)
    try:
        with open(os.path.join(STATE, enrollment_id), 'x') as record:
            json.dump(enrollment, record)
    except FileExistsError:
        sys.stderr.write('registration_exists\n')
        sys.exit(1)
print(json.dumps({'enrollmentProof': {
    'claimId': str(uuid.uuid4()),
    'verificationCode': base64.urlsafe_b64encode(os.urandom(16)).decode().rstrip('='),
    'enrollmentId': enrollment_id,
    'serverId': str(uuid.uuid5(uuid.NAMESPACE_DNS, socket.gethostname())),
}}))
""".trimStart().toByteArray(Charsets.UTF_8)

  val installerSha256: String =
    MessageDigest.getInstance("SHA-256").digest(installer).joinToString("") { "%02x".format(it) }

  private val server: HttpsServer

  init {
    val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val name = X500Name("CN=localhost")
    val now = System.currentTimeMillis()
    val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), name, keys.public)
      .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, "localhost")))
      .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
    val certificate = JcaX509CertificateConverter().getCertificate(holder)
    certificateFile.writeText(
      "-----BEGIN CERTIFICATE-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) +
        "\n-----END CERTIFICATE-----\n"
    )
    val store = KeyStore.getInstance("PKCS12").apply {
      load(null, null)
      setKeyEntry("localhost", keys.private, CharArray(0), arrayOf(certificate))
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(store, CharArray(0)) }.keyManagers
    val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.createContext("/api/daemon/releases/") { exchange ->
      try {
        if (exchange.requestMethod == "GET" && exchange.requestURI.rawPath == "/api/daemon/releases/$version/install.py") {
          exchange.sendResponseHeaders(200, installer.size.toLong())
          exchange.responseBody.write(installer)
        } else {
          exchange.sendResponseHeaders(404, -1)
        }
      } finally {
        exchange.close()
      }
    }
    server.start()
  }

  /** https://localhost:<port>, the origin an enrollment names. */
  val origin: String get() = "https://localhost:${server.address.port}"

  override fun close() {
    server.stop(0)
    certificateFile.delete()
  }

  /** A single-quoted Python string literal. */
  private fun quote(text: String) = "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'"
}
