/*
 * Drives the JNITest program: its main entry with good and bad arguments, a record pass that masks
 * printed auth codes and rewrites the encrypted fields, and a file encrypt-then-decrypt pair,
 * comparing console output and files.
 */
package com.evralix.truExchange.dataSecure.JNI;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class JNITestTest {

	/**
	 * Captures the job's console output; the finally block restores System.out even when the job
	 * throws.
	 */
	private static String printed(ThrowingRunnable job) throws Throwable {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out));
		try {
			job.run();
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	@Test
	public void mainOpensASession() throws Throwable {
		String[] args = {"oracle", "<password>", "NONSHADOW", System.getenv("EVRALIX_CONFIG"), "data"};
		assertEquals("", printed(() -> JNITest.main(args)));
		args[1] = "secret";
		assertEquals("Invalid user or password\n", printed(() -> JNITest.main(args)));
		assertTrue(printed(() -> JNITest.main(new String[1])).startsWith("Invalid parms"));
	}

	@Test
	public void doit4ReencryptsAuthCodes() throws Throwable {
		EvraLixCipher cipher = new EvraLixCipher("NONSHADOW");
		byte[] records = new byte[852];
		for (int i = 0; i < 2; i++) {
			byte[] field = cipher.EncryptByteArray(("4711 " + i).getBytes("IBM037"));
			// Records are 426 bytes, with the 64-byte encrypted field at offset 362 running to the
			// record's end.
			System.arraycopy(field, 0, records, 426 * i + 362, field.length);
		}
		Files.write(Paths.get("records.in"), records);
		assertEquals("Auth code: ******\nAuth code: ******\n", printed(() -> new JNITest().doit4(new String[] {"records.in", "records.out"})));
		records = Files.readAllBytes(Paths.get("records.out"));
		// The fields were encrypted from EBCDIC bytes yet decrypt to default-charset text, so the
		// rewritten fields hold translated data.
		for (int i = 0; i < 2; i++)
			assertEquals("4711 " + i, new String(cipher.DecryptByteArray(Arrays.copyOfRange(records, 426 * i + 362, 426 * i + 426))));
	}

	@Test
	public void doit2AndDoit3RoundTripAFile() throws Exception {
		byte[] data = new byte[3000];
		new java.util.Random().nextBytes(data);
		// doit2 and doit3 use fixed file names; the test expects doit3, run after doit2, to leave
		// javadecrypted.txt equal to this input.
		Files.write(Paths.get("c:\\temp\\DCCGECDP.6"), data);
		new JNITest().doit2();
		new JNITest().doit3();
		assertArrayEquals(data, Files.readAllBytes(Paths.get("javadecrypted.txt")));
	}
}
