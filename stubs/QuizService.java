import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the content server's quiz question service (Quizhub QuizQuestionsServlet), which
 * can't be had; registered by ContentServer under {@value ContentServer#CONTENT}{@value #PATH}.
 * <ul>
 * <li>GET ?userkey=K&amp;count=N: N questions from the question file (-Dquizservice.questions, default
 *     stubs/quiz-questions.xml), taken in turn per user key (the bank is gone through again when it
 *     runs out), as the app's QuizScene reads them: int n, then n times UTF situation, UTF answers
 *     A, B, C, UTF explanation, char right answer.</li>
 * <li>POST userkey=K&amp;duration=ms&amp;score=S&amp;mode=practice|play|compete: the score is stored (in
 *     the scores file, -Dquizservice.scores, default target/quiz-scores.txt, one
 *     "key;mode;score;duration" line each) and the reply is the int rank of that score among the
 *     stored scores of the same mode (more right answers first, then the shorter time).</li>
 * </ul>
 * A request whose user key is missing or the app's placeholder S2M_ASSIGNKEY is given a key in
 * x-m2active-newuserkey, computed from its session cookie (else a new one).
 */
public class QuizService implements HttpHandler {
	public static final String PATH = "/Quizhub/QuizQuestionsServlet";

	private final List<String[]> questions = new ArrayList<String[]>();
	private final List<String[]> scores = new ArrayList<String[]>();
	private final Map<String, Integer> nextQuestion = new HashMap<String, Integer>();
	private final File scoreFile;
	private int newKeys = 0;

	public QuizService(File questionFile, File scoreFile) throws IOException {
		this.scoreFile = scoreFile;
		try {
			NodeList qs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(questionFile)
					.getElementsByTagName("question");
			for (int i = 0; i < qs.getLength(); i++) {
				Element q = (Element) qs.item(i);
				questions.add(new String[] { text(q, "situation"), text(q, "a"), text(q, "b"), text(q, "c"),
						text(q, "explanation"), q.getAttribute("correct") });
			}
		} catch (Exception e) {
			throw new IOException("cannot read questions from " + questionFile + ": " + e.getMessage());
		}
		if (scoreFile.isFile()) {
			for (String line : Files.readAllLines(scoreFile.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
				String[] s = line.split(";");
				if (s.length == 4) {
					scores.add(s);
				}
			}
		}
	}

	/** Adds the service to the server, with the files named by the settings. */
	public static void register(ContentServer server) throws IOException {
		server.handle(ContentServer.CONTENT + PATH, new QuizService(
				new File(System.getProperty("quizservice.questions", "stubs/quiz-questions.xml")),
				new File(System.getProperty("quizservice.scores", "target/quiz-scores.txt"))));
	}

	private static String text(Element q, String name) {
		NodeList n = q.getElementsByTagName(name);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}

	public void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestMethod().equals("GET")) {
			String query = ex.getRequestURI().getRawQuery();
			Map<String, String> q = ContentServer.parseForm(query == null ? "" : query);
			String key = userKey(ex, q.get("userkey"));
			ContentServer.send(ex, 200, "application/octet-stream", questions(key, ContentServer.number(q, "count")));
		} else if (ex.getRequestMethod().equals("POST")) {
			Map<String, String> f = ContentServer.parseForm(new String(ContentServer.readBody(ex), "UTF-8"));
			String key = userKey(ex, f.get("userkey"));
			String mode = f.get("mode");
			int score = ContentServer.number(f, "score");
			int duration = ContentServer.number(f, "duration");
			if (mode == null || mode.length() == 0) {
				throw new IllegalArgumentException("no mode");
			}
			int rank = store(key, mode, score, duration);
			System.out.println("quiz: " + mode + " score " + score + " in " + duration + " ms from " + key + ": rank " + rank);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new DataOutputStream(out).writeInt(rank);
			ContentServer.send(ex, 200, "application/octet-stream", out.toByteArray());
		} else {
			ContentServer.send(ex, 405, "text/plain", ContentServer.bytes("method not allowed"));
		}
	}

	/** The key sent, or a new one (reported to the app) for none or the placeholder. */
	private String userKey(HttpExchange ex, String sent) {
		if (sent != null && sent.length() > 0 && !sent.equals("S2M_ASSIGNKEY")) {
			return sent;
		}
		String session = ContentServer.cookies(ex).get("session");
		String key;
		synchronized (this) {
			key = session != null ? "key-" + session : "key-q" + (++newKeys) + "-" + Long.toString(System.currentTimeMillis(), 36);
		}
		ex.getResponseHeaders().add("x-m2active-newuserkey", key);
		return key;
	}

	/** count questions for key, continuing where its last request stopped. */
	private synchronized byte[] questions(String key, int count) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int n = questions.isEmpty() ? 0 : Math.max(count, 0);
		int next = nextQuestion.containsKey(key) ? nextQuestion.get(key) : 0;
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			String[] q = questions.get((next + i) % questions.size());
			for (int j = 0; j < 5; j++) {
				out.writeUTF(q[j]);
			}
			out.writeChar(q[5].charAt(0));
		}
		nextQuestion.put(key, (next + n) % Math.max(questions.size(), 1));
		System.out.println("quiz: " + n + " questions to " + key);
		return bytes.toByteArray();
	}

	/** Stores the score and returns its rank (1 = best) among the stored scores of the mode. */
	private synchronized int store(String key, String mode, int score, int duration) throws IOException {
		String[] s = { key, mode, Integer.toString(score), Integer.toString(duration) };
		scores.add(s);
		if (scoreFile.getParentFile() != null) {
			scoreFile.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(scoreFile, true);
		try {
			out.write(ContentServer.bytes(key + ";" + mode + ";" + score + ";" + duration + "\n"));
		} finally {
			out.close();
		}
		int rank = 1;
		for (String[] o : scores) {
			if (o[1].equals(mode)) {
				int os = Integer.parseInt(o[2]);
				if (os > score || (os == score && Integer.parseInt(o[3]) < duration)) {
					rank++;
				}
			}
		}
		return rank;
	}
}
