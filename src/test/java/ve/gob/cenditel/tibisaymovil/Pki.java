/*
 * Builds a throwaway certificate authority in dir with the openssl command line. The constructor
 * makes the CA key and self-signed certificate, an empty index.txt and ext.cnf. user(...) issues a
 * certificate, exports a .p12 and appends the serial to index.txt. startResponder and
 * stopResponder run openssl ocsp over that index on the port every certificate names.
 */
package ve.gob.cenditel.tibisaymovil;

import java.io.File;
import java.nio.file.Files;

/**
 * A test certificate authority made with openssl: a CA, users whose certificates name the CA's
 * OCSP responder on this machine, their .p12 files, and the responder itself (openssl ocsp).
 */
class Pki {

	/**
	 * Export password of every .p12 file.
	 */
	static final String PASSWORD = "clave";

	final File dir;
	final int port;
	private Process responder;

	Pki(File dir) throws Exception {
		this.dir = dir;
		dir.mkdirs();
		port = Screens.freePort();
		Screens.run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
				"-subj", "/CN=AC de Prueba", "-days", "30");
		Screens.text(new File(dir, "index.txt"), "");
		Screens.text(new File(dir, "ext.cnf"), "basicConstraints=CA:FALSE\nkeyUsage=digitalSignature,nonRepudiation,keyEncipherment\nauthorityInfoAccess=OCSP;URI:http://127.0.0.1:" + port + "\n");
	}

	/** Issues a certificate for cn, listed in the responder's index as valid or revoked. */
	File user(String cn, boolean revoked) throws Exception {
		// The key, request and signed certificate are named after cn. The .p12 carries cn as its
		// friendly name plus the CA certificate, and the serial reaches cn.serial through a shell
		// pipe that keeps the text after =.
		Screens.run(dir, "openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", cn + ".key", "-out", cn + ".csr", "-subj", "/CN=" + cn + "/O=Prueba");
		Screens.run(dir, "openssl", "x509", "-req", "-in", cn + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial",
				"-out", cn + ".pem", "-days", "30", "-extfile", "ext.cnf");
		Screens.run(dir, "openssl", "pkcs12", "-export", "-inkey", cn + ".key", "-in", cn + ".pem", "-certfile", "ca.pem",
				"-name", cn, "-out", cn + ".p12", "-passout", "pass:" + PASSWORD);
		Screens.run(dir, "sh", "-c", "openssl x509 -noout -serial -in " + cn + ".pem | cut -d= -f2 > " + cn + ".serial");
		String serial = new String(Files.readAllBytes(new File(dir, cn + ".serial").toPath())).trim();
		// index.txt line fields are tab-separated: status V or R, expiry, revocation time (empty
		// when valid), serial, file name unknown, subject.
		String line = (revoked ? "R\t301231235959Z\t250101000000Z\t" : "V\t301231235959Z\t\t") + serial + "\tunknown\t/CN=" + cn + "/O=Prueba\n";
		Files.write(new File(dir, "index.txt").toPath(), line.getBytes(), java.nio.file.StandardOpenOption.APPEND);
		return new File(dir, cn + ".p12");
	}

	void startResponder() throws Exception {
		responder = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-CA", "ca.pem", "-rsigner", "ca.pem",
				"-rkey", "ca.key", "-port", String.valueOf(port)).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "ocsp.log")).start();
		// Polls ocsp.log up to 100 times, 100 ms apart, about ten seconds in all, for the
		// responder's waiting line.
		for (int i = 0; i < 100; i++) {
			if (new String(Files.readAllBytes(new File(dir, "ocsp.log").toPath())).contains("waiting"))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("the OCSP responder did not start");
	}

	void stopResponder() throws Exception {
		// Does nothing when startResponder was never called; otherwise kills the process and waits
		// for it to exit.
		if (responder != null) {
			responder.destroy();
			responder.waitFor();
		}
	}
}
