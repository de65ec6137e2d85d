/*
 * Tests the SmartAAS mode of LivedataSM. The XML becomes flat properties whose names join the
 * element path with _x_. The start writes _untouched and _active copies, and edits to _active take
 * effect on restart. An unreadable active file or a missing file ends the start. Lines on the TCP
 * socket are queued, carried out on the next read, and reported by FETCH. SmartAASLiveDataSM is
 * checked separately for one default-valued property per top-level element.
 */
package lanmeTo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartAASTest {
	static final String SPEED = "SmartAAS_x_Machine_x_Speed";
	static final String NAME = "SmartAAS_x_Machine_x_Tool_x_Name";
	static final String REF = "SmartAAS_x_Machine_x_Ref";

	@TempDir
	Path dir;

	@Test
	void fileBecomesFlattenedPropertiesAndActiveValuesWinOnRestart() throws Exception {
		String xml = TestSupport.xmlIn(dir);
		int socketPort = TestSupport.freePort();
		LivedataSM livedata = new LivedataSM("opc.tcp://localhost:4840", xml, "" + socketPort);

		Set<String> names = livedata.getSubmodelElements().keySet();
		// Besides the three fixed elements and BLINKER, only the flattened leaf names appear, not
		// the intermediate Machine or Tool levels.
		assertEquals(Set.of("timestampUTC", "timestamp", "portName", "BLINKER", SPEED, NAME, REF), names);
		assertEquals("1200", TestSupport.read(livedata, SPEED));
		assertEquals("EMPTY", TestSupport.read(livedata, REF));
		assertEquals("Drill", TestSupport.read(livedata, NAME));
		// Two reads in a row produce a two-element set, so BLINKER alternates between
		// socketPort_TIK and socketPort_TOK.
		assertEquals(Set.of(socketPort + "_TIK", socketPort + "_TOK"),
				Set.of(TestSupport.read(livedata, "BLINKER"), TestSupport.read(livedata, "BLINKER")));
		// The _untouched file stores each value as [[[[name||||value]]]].
		assertTrue(Files.readString(Paths.get(xml + "_untouched")).contains("[[[[" + NAME + "||||Drill]]]]"));

		String active = Files.readString(Paths.get(xml + "_active"));
		// The edited value contains a space and a non-ASCII character. The restart must return it
		// exactly as written.
		String edited = active.replace("||||1200]]]]", "||||900 \u00b0C]]]]");
		Files.writeString(Paths.get(xml + "_active"), edited);
		LivedataSM restarted = new LivedataSM("opc.tcp://localhost:4840", xml, "" + TestSupport.freePort());
		assertEquals("900 \u00b0C", TestSupport.read(restarted, SPEED));
		assertEquals("Drill", TestSupport.read(restarted, NAME));

		// an active file that is not UTF-8 ends the start and stays as it is
		Files.writeString(Paths.get(xml + "_active"), edited, StandardCharsets.ISO_8859_1);
		// In ISO-8859-1 the degree sign is the single byte 0xB0, which is not valid UTF-8. These
		// bytes are kept so the next assertion can prove the file was not rewritten.
		byte[] latin1 = Files.readAllBytes(Paths.get(xml + "_active"));
		assertThrows(UncheckedIOException.class, () -> new LivedataSM("", xml, "" + TestSupport.freePort()));
		assertArrayEquals(latin1, Files.readAllBytes(Paths.get(xml + "_active")));
	}

	@Test
	void missingFileEndsTheStartAndFreesTheSocketPort() throws Exception {
		int socketPort = TestSupport.freePort();
		Exception e = assertThrows(IllegalArgumentException.class,
				() -> new LivedataSM("", dir.resolve("missing.xml").toString(), "" + socketPort));
		assertTrue(e.getMessage().startsWith("AAS XML file not readable"), e.getMessage());
		// Binding would throw if the failed constructor had left its listening socket open on this
		// port.
		new ServerSocket(socketPort).close();
	}

	@Test
	void socketCommandsAreCarriedOutOnTheNextRead() throws Exception {
		String xml = TestSupport.xmlIn(dir);
		int socketPort = TestSupport.freePort();
		LivedataSM livedata = new LivedataSM("opc.tcp://localhost:4840", xml, "" + socketPort);
		// Fields are separated by _o_: the token, c1, the command, the target and then the value.
		// SHOW carries an empty value.
		String set = "SmartAASToken_o_c1_o_SET_o_" + SPEED + "_o_1500";
		String show = "SmartAASToken_o_c1_o_SHOW_o_Unknown_o_";

		assertEquals(List.of(set + "_o_ACK", show + "_o_ACK"),
				send(socketPort, "no token here", set, show).subList(0, 2));
		// This read carries out the queued SET. The new value then appears both in the property
		// and in the _active file.
		assertEquals("1500", TestSupport.read(livedata, SPEED));
		assertTrue(Files.readString(Paths.get(xml + "_active")).contains("[[[[" + SPEED + "||||1500]]]]"));

		List<String> fetched = send(socketPort, "SmartAASToken_o_c1_o_FETCH");
		// FETCH, on a new connection, reports results in the order the commands were sent. Only
		// prefixes are checked, because more fields follow.
		assertTrue(fetched.get(0).startsWith(set + "_o_OK-DONE_o_VALUE[1500]_o_"), fetched.toString());
		assertTrue(fetched.get(1).startsWith(show + "_o_WRONG-TARGETID_o_"), fetched.toString());
	}

	// one client connection: sends the lines, then reads all that the server answers
	static List<String> send(int port, String... lines) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			for (String line : lines) {
				out.println(line);
			}
			// Half-closing the output tells the server the input has ended. The read loop then
			// stops only when the server closes its side.
			socket.shutdownOutput();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			List<String> answer = new ArrayList<>();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				answer.add(line);
			}
			return answer;
		}
	}

	@Test
	void smartAASLiveDataSMHasOneDefaultPropertyPerTopLevelElement() throws Exception {
		SmartAASLiveDataSM submodel = new SmartAASLiveDataSM(TestSupport.xmlIn(dir));
		// Only the top-level elements Speed, Ref and Tool appear, under their plain names, and
		// each has the value DEFAULTVALUE.
		assertEquals(Set.of("Speed", "Ref", "Tool"), submodel.getSubmodelElements().keySet());
		assertEquals(Set.of("DEFAULTVALUE"), submodel.getSubmodelElements().values().stream()
				.map(element -> element.getValue()).collect(Collectors.toSet()));
	}
}
