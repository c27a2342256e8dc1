/*
 * Turns in-app targets for a multiple-choice quiz into rendered scenes and holds the quiz's shared
 * static state. route picks a branch by target prefix, updates quizState, currentQuestion and the
 * mode flags, fills a Hashtable of ###key### placeholders, and passes the filled template to the
 * scene loader. Questions are always read from the local QuizStore. A background QuestionFeeder
 * thread, begun by start and ended by stop, tops that store up from the server every 30 seconds
 * and uploads results saved while offline. Scores go out through postScore, and a RankingCallback
 * reads back the rank; both callbacks set onlineFlag from whether the server answered.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * The constructor only passes its arguments to MixScene; route and the other entry points are
 * static and need no instance.
 */
public class QuizScene extends MixScene {
    /**
     * Set when a play or compete round starts; a round's time is the current time minus this, in
     * milliseconds.
     */
    public static long quizStartTime = 0;
    /**
     * Question last shown; the next answer target is scored against it, and route falls back to
     * the menu page when it is null.
     */
    public static QuizQuestion currentQuestion = null;
    /**
     * Counters and answer logs for the current round; reset on startup, on flight mode and at the
     * start of each play or compete round.
     */
    public static QuizProgress quizState = new QuizProgress();
    /**
     * Rank read back after a score post; a value of -1 suppresses the rank alert.
     */
    public static int personalRank = 0;
    /**
     * Read by the feeder loop at the top of each pass; setting it true ends the loop after its
     * current sleep.
     */
    public static boolean stopped;
    /**
     * True after the server last answered and false after an HTTP error; hasConnection counts it
     * as a connection even when the socket manager reports none.
     */
    public static boolean onlineFlag = false;
    /**
     * Chooses the flight-mode soft keys, makes the feeder idle and keeps play results local
     * instead of posting them.
     */
    public static boolean offlineMode = false;
    /**
     * Starts true and is only ever cleared; the feeder's fetch branch clears it, so its count=0
     * request can only go out on a pass where the pool is already full.
     */
    public static boolean fetchPending = true;
    /**
     * Tells RankingCallback whether to show the rank alert; only the compete branch sets it true.
     */
    public static boolean competeMode = false;
    /**
     * Marks a finished round so that revisiting its results page does not re-score the last answer
     * or re-time the round.
     */
    public static boolean resultsShown = false;
    /**
     * Number of stored questions the feeder aims for, and the largest batch count onResponse
     * accepts.
     */
    public static int poolSize = 54;

    public QuizScene(ResponseHandler rh, String url, M2Active m2) throws IOException, ProcessException {
        super(rh, url, m2);
    }

    /**
     * Clears stopped before starting the thread, so a feeder started after stop runs again; each
     * call starts another thread.
     */
    public static void start(final M2Active m2) {
        stopped = false;
        new Thread(new QuestionFeeder()).start();
    }

    /**
     * Only raises the flag; the feeder sees it at the top of its next pass, so it can still finish
     * one 30-second sleep.
     */
    public static void stop(M2Active m2) {
        stopped = true;
    }

    /**
     * Tests prefixes in a fixed order and returns the parsed scene, or null when no branch
     * returns. Because startsWith is used, order matters: playright and playwrong are handled
     * inside the quiz/play branch.
     */
    public static Scene route(String target, String postData, Hashtable params) throws IOException, ProcessException {
        // A target like sendsms/NUMBER|/page.xml sends to NUMBER and names /page.xml for success;
        // without a bar the success page is /smssent.xml. This branch does not return, so the
        // later checks still run.
        if (target.startsWith("sendsms/")) {
            String successTarget = "/smssent.xml";
            if (target.indexOf('|') != -1) {
                successTarget = target.substring(target.indexOf('|') + 1);
                target = target.substring(0, target.indexOf('|'));
            }
            // With any bar part already cut off, everything after the prefix is the phone number.
            String phone = target.substring("sendsms/".length());
            // The text is looked up under SMSsend-body first, then body; nothing is sent if both
            // are missing.
            String msg = (String) params.get("SMSsend-body");
            if (msg == null) {
                msg = (String) params.get("body");
            }
            if (phone != null && msg != null) {
                M2Active.getInstance().sendSmsWithPort(phone, msg, successTarget, "/smserror.xml", 5000);
            }


        }
        if (target.startsWith("statusGoOnline")) {
            offlineMode = false;
            String page = M2Active.getInstance().sceneLoader.readResource("/splash2.xml");
            return M2Active.getInstance().sceneLoader.parseScene(page);
        }
        if (target.startsWith("statusGoOffline")) {
            offlineMode = true;

            // Offline play needs stored questions; with none, the no-questions page shows and
            // offlineMode stays set.
            int qcount = QuizStore.getInstance().getQuestionCount();
            if (qcount < 1) {
                String page = M2Active.getInstance().sceneLoader.readResource("/no_questions.xml");
                return M2Active.getInstance().sceneLoader.parseScene(page);
            }

            Hashtable context = new Hashtable();
            context.put("###offlinequiztitle###", "Offline Rules & Decisions Quiz");


            context.put("###exit###", "Exit");

            String page = new TemplateLoader().loadTemplate("/offlinequizmenu.xml", context);
            return M2Active.getInstance().sceneLoader.parseScene(page);
        }
        if (target.startsWith("splash")) {
            String page = M2Active.getInstance().sceneLoader.readResource("/splash.xml");

            return M2Active.getInstance().sceneLoader.parseScene(page);
        }

        // Leaves compete mode and resets the round, then shows the flight-mode page marked offline
        // when no connection is known or offline mode is on, otherwise the second splash page.
        if (target.startsWith("startup")) {
            competeMode = false;
            quizState.reset();


            if (hasConnection() == false || offlineMode == true) {
                Hashtable context = new Hashtable();

                context.put("###onlinestatus###", "offline");
                String page = new TemplateLoader().loadTemplate("/flightmode.xml", context);
                return M2Active.getInstance().sceneLoader.parseScene(page);
            } else {
                String page = M2Active.getInstance().sceneLoader.readResource("/splash2.xml");
                return M2Active.getInstance().sceneLoader.parseScene(page);

            }


        }
        if (target.startsWith("flightmode")) {

            quizState.reset();
            Hashtable context = new Hashtable();
            // The status text follows offlineMode alone, not whether a connection exists.
            if (offlineMode == false) {
                context.put("###onlinestatus###", "online");
            } else {
                context.put("###onlinestatus###", "offline");
            }


            String page = new TemplateLoader().loadTemplate("/flightmode.xml", context);
            return M2Active.getInstance().sceneLoader.parseScene(page);


        }
        // Practice shows one unnumbered question and records one practice: posted at once when
        // online, otherwise added to the stored count the feeder uploads later.
        if (target.startsWith("quiz/practice")) {
            competeMode = false;
            // online too: the questions always come from the store the feeder fills
            int qcount = QuizStore.getInstance().getQuestionCount();
            if (qcount < 1) {
                String page = M2Active.getInstance().sceneLoader.readResource("/no_questions.xml");
                return M2Active.getInstance().sceneLoader.parseScene(page);
            }
            if (hasConnection() && offlineMode == false) {
                postScore(0, 1, "practice");
            } else {
                QuizStore.getInstance().incrementPracticeCount();
            }

            TemplateLoader loader = new TemplateLoader();
            // Kept in currentQuestion so the following quiz/answer/practice target can score
            // against it.
            currentQuestion = QuizStore.getInstance().loadQuestion();

            Hashtable context = new Hashtable();

            context.put("###question###", "Question");
            context.put("###situation###", currentQuestion.situation);
            context.put("###answera###", currentQuestion.answerA);
            context.put("###answerb###", currentQuestion.answerB);
            context.put("###answerc###", currentQuestion.answerC);
            // Offline soft keys lead to flight mode and back to the offline menu; online ones lead
            // to server pages.
            if (offlineMode) {
                context.put("###leftcommand###", "Flight Mode");
                context.put("###lefturl###", "prj://flightmode");
                context.put("###rightcommand###", "Back");
                context.put("###righturl###", "prj://statusGoOffline");
            } else {
                context.put("###leftcommand###", "Home");
                context.put("###lefturl###", "/Quizhub/midlet/members/headlines/headlines.jsp");
                context.put("###rightcommand###", "Back");
                context.put("###righturl###", "/Quizhub/midlet/members/quiz/quiz.jsp");
            }

            String page = loader.loadTemplate("/question.xml", context);
            return M2Active.getInstance().sceneLoader.parseScene(page);
        }
        if (target.startsWith("quiz/answer/practice")) {
            // The chosen answer is the target's last character, so a target ending in B picks B.
            char answer = target.charAt(target.length() - 1);

            if (currentQuestion == null) {
                String page = M2Active.getInstance().sceneLoader.readResource("/menu.xml");
                return M2Active.getInstance().sceneLoader.parseScene(page);
            }
            char correctAnswer = currentQuestion.getCorrectAnswer();
            String answerStr = null;
            // Any correct answer other than A or B shows answerC's text.
            switch (correctAnswer) {
                case 'A':
                    answerStr = currentQuestion.answerA;
                    break;
                case 'B':
                    answerStr = currentQuestion.answerB;
                    break;
                default:
                    answerStr = currentQuestion.answerC;
                    break;
            }

            Hashtable context = new Hashtable();

            context.put("###situation###", currentQuestion.situation);

            // Compared as raw chars, so a lowercase letter never matches.
            if (answer == correctAnswer) {
                context.put("###rightwrong###", "CORRECT");
            } else {
                context.put("###rightwrong###", "INCORRECT");
            }

            context.put("###answer###", String.valueOf(correctAnswer));

            context.put("###cor_answer###", answerStr);

            context.put("###explanation###", currentQuestion.explanation);

            context.put("###back###", "Back");
            if (offlineMode) {
                context.put("###leftcommand###", "Flight Mode");
                context.put("###lefturl###", "prj://flightmode");
                context.put("###rightcommand###", "Back");
                context.put("###righturl###", "prj://statusGoOffline");
            } else {
                context.put("###leftcommand###", "Home");
                context.put("###lefturl###", "/Quizhub/midlet/members/headlines/headlines.jsp");
                context.put("###rightcommand###", "Back");
                context.put("###righturl###", "/Quizhub/midlet/members/quiz/quiz.jsp");
            }

            String page = new TemplateLoader().loadTemplate("/answer.xml", context);
            return M2Active.getInstance().sceneLoader.parseScene(page);
        }
        // Play is a nine-question round. Exactly quiz/play or any quiz/playnew target starts it;
        // other quiz/play targets carry the answer to the question just shown; playright and
        // playwrong show the correct and incorrect answer logs.
        if (target.startsWith("quiz/play")) {
            competeMode = false;
            if (target.startsWith("quiz/playright")) {
                Hashtable context = new Hashtable();

                context.put("###explanation###", quizState.correctLog.toString());
                context.put("###back###", "Back");

                String page = new TemplateLoader().loadTemplate("/playresultexplanation.xml", context);
                return M2Active.getInstance().sceneLoader.parseScene(page);
            }
            if (target.startsWith("quiz/playwrong")) {
                Hashtable context = new Hashtable();

                context.put("###explanation###", quizState.wrongLog.toString());
                context.put("###back###", "Back");

                String page = new TemplateLoader().loadTemplate("/playresultexplanation.xml", context);
                return M2Active.getInstance().sceneLoader.parseScene(page);
            }
            // Once nine questions have been served, any target other than exactly quiz/playnew
            // ends the round here instead of serving a tenth question.
            if ((quizState.questionNumber == 9) && (target.compareTo("quiz/playnew") != 0)) {

                char answer = target.charAt(target.length() - 1);
                if (currentQuestion == null) {
                    String page = M2Active.getInstance().sceneLoader.readResource("/menu.xml");
                    return M2Active.getInstance().sceneLoader.parseScene(page);
                }
                char correctAnswer = currentQuestion.getCorrectAnswer();

                // Scoring and timing run only on the first visit, so reopening the results does
                // not count the ninth answer twice.
                if (!resultsShown) {
                    quizState.elapsedMillis = System.currentTimeMillis() - quizStartTime;

                    String heading = "";
                    heading = "\n* Question " + quizState.questionNumber + "/" + 9 + "\n";
                    if (answer == correctAnswer) {
                        ++quizState.rightCount;
                        quizState.correctLog.append(heading + currentQuestion.situation + "\n\n" + "CORRECT" + ": " + currentQuestion.getExplanation() + "\n\n");
                    } else {
                        ++quizState.wrongCount;
                        quizState.wrongLog.append(heading + currentQuestion.situation + "\n\n" + "INCORRECT" + ": " + currentQuestion.getExplanation() + "\n\n");
                    }
                }

                // Posted or saved once: visiting the results page again does neither.
                if (hasConnection() && !offlineMode && !resultsShown) {
                    postScore((int) quizState.elapsedMillis, quizState.rightCount, "play");

                } else if (!resultsShown) {
                    // Offline, the result is stored so the feeder can submit it later, once the
                    // pool is full and it runs online.
                    QuizResult r = new QuizResult();
                    r.elapsedMillis = (int) quizState.elapsedMillis;
                    r.correctCount = quizState.rightCount;
                    QuizStore.getInstance().saveResult(r);
                }
                resultsShown = true;

                Hashtable context = new Hashtable();

                context.put("###timelabel###", "TIME");
                context.put("###rightlabel###", "Correct answers");
                context.put("###wronglabel###", "Incorrect answers");


                // Time shows as seconds and tenths: 12345 ms gives seconds 12 and tenths 123 - 120
                // = 3, so 12.3 s.
                int seconds = (int) (quizState.elapsedMillis / 1000L);
                int decs = (int) (quizState.elapsedMillis - ((long) seconds * 1000L));
                int tenths = (int) (quizState.elapsedMillis / 100L - seconds * 10L);
                String timestring = seconds + "." + tenths + " s";
                context.put("###time###", timestring);


                context.put("###right###", Integer.toString(quizState.rightCount));

                context.put("###wrong###", Integer.toString(quizState.wrongCount));
                if (offlineMode) {
                    context.put("###leftcommand###", "Flight Mode");
                    context.put("###lefturl###", "prj://flightmode");
                    context.put("###rightcommand###", "Back");
                    context.put("###righturl###", "prj://statusGoOffline");
                } else {
                    context.put("###leftcommand###", "Home");
                    context.put("###lefturl###", "/Quizhub/midlet/members/headlines/headlines.jsp");
                    context.put("###rightcommand###", "Back");
                    context.put("###righturl###", "/Quizhub/midlet/members/quiz/quiz.jsp");
                }

                String page = new TemplateLoader().loadTemplate("/playresults.xml", context);
                return M2Active.getInstance().sceneLoader.parseScene(page);


            }
            // An answer target scores the question on screen; exactly quiz/play or any
            // quiz/playnew target instead resets the round, restarts the clock and clears
            // resultsShown.
            if ((target.compareTo("quiz/play") != 0) && (quizState.questionNumber <= 9) && !target.startsWith("quiz/playnew")) {
                char answer = target.charAt(target.length() - 1);

                if (currentQuestion == null) {
                    String page = M2Active.getInstance().sceneLoader.readResource("/menu.xml");
                    return M2Active.getInstance().sceneLoader.parseScene(page);
                }
                char correctAnswer = currentQuestion.getCorrectAnswer();
                String heading = "";
                // The heading numbers the log entry by the question it answers, e.g. * Question
                // 3/9.
                heading = "\n* Question " + quizState.questionNumber + "/" + 9 + "\n";
                if (answer == correctAnswer) {
                    ++quizState.rightCount;
                    quizState.correctLog.append(heading + currentQuestion.situation + "\n\n" + "CORRECT" + ": " + currentQuestion.getExplanation() + "\n\n");
                } else {
                    ++quizState.wrongCount;
                    quizState.wrongLog.append(heading + currentQuestion.situation + "\n\n" + "INCORRECT" + ": " + currentQuestion.getExplanation() + "\n\n");
                }
            } else {
                quizState.reset();
                quizStartTime = System.currentTimeMillis();
                resultsShown = false;
            }

            // checked only where a question is shown, so the results still show with an empty store
            if (QuizStore.getInstance().getQuestionCount() < 1) {
                String page = M2Active.getInstance().sceneLoader.readResource("/no_questions.xml");
                return M2Active.getInstance().sceneLoader.parseScene(page);
            }
            // Incremented before loading, so the shown number counts the questions served in this
            // round so far.
            ++quizState.questionNumber;
            currentQuestion = QuizStore.getInstance().loadQuestion();

            Hashtable context = new Hashtable();

            context.put("###nr###", "Question " + quizState.questionNumber + "/" + 9);
            context.put("###situation###", currentQuestion.situation);
            context.put("###answera###", currentQuestion.answerA);
            context.put("###answerb###", currentQuestion.answerB);
            context.put("###answerc###", currentQuestion.answerC);
            if (offlineMode) {
                context.put("###leftcommand###", "Flight Mode");
                context.put("###lefturl###", "prj://flightmode");
                context.put("###rightcommand###", "Back");
                context.put("###righturl###", "prj://statusGoOffline");
            } else {
                context.put("###leftcommand###", "Home");
                context.put("###lefturl###", "/Quizhub/midlet/members/headlines/headlines.jsp");
                context.put("###rightcommand###", "Back");
                context.put("###righturl###", "/Quizhub/midlet/members/quiz/quiz.jsp");
            }

            String page = new TemplateLoader().loadTemplate("/play.xml", context);
            return M2Active.getInstance().sceneLoader.parseScene(page);
        }
        // Compete runs 18 questions and counts right and wrong answers without logs; exactly
        // quiz/compete starts a new round.
        if (target.startsWith("quiz/compete")) {
            competeMode = true;


            if ((target.compareTo("quiz/compete") != 0) && (quizState.questionNumber <= 18)) {
                char answer = target.charAt(target.length() - 1);
                if (currentQuestion == null) {

                    String page = M2Active.getInstance().sceneLoader.readResource("/menu.xml");
                    return M2Active.getInstance().sceneLoader.parseScene(page);
                }
                char correctAnswer = currentQuestion.getCorrectAnswer();

                if (answer == correctAnswer) {
                    ++quizState.rightCount;
                } else {
                    ++quizState.wrongCount;
                }
            } else {
                quizState.reset();
                quizStartTime = System.currentTimeMillis();
                resultsShown = false;
            }
            // After 18 questions the answer just scored ends the round; questionNumber moves to
            // 19, so any later compete target fails the scoring test and falls into the reset
            // branch, starting a fresh round.
            if (quizState.questionNumber >= 18) {
                ++quizState.questionNumber;
                if (!resultsShown) {
                    quizState.elapsedMillis = System.currentTimeMillis() - quizStartTime;
                }
                resultsShown = true;
                // Posted when a connection is known, otherwise stored for the feeder to submit
                // later.
                if (hasConnection()) {
                    postScore((int) quizState.elapsedMillis, quizState.rightCount, "compete");
                } else {
                    QuizResult r = new QuizResult();
                    r.elapsedMillis = (int) quizState.elapsedMillis;
                    r.correctCount = quizState.rightCount;
                    QuizStore.getInstance().saveResult(r);
                }

                // Same seconds-and-tenths format as play: 9870 ms gives 9 and 98 - 90 = 8, so 9.8
                // s.
                int seconds = (int) (quizState.elapsedMillis / 1000L);
                int decs = (int) (quizState.elapsedMillis - ((long) seconds * 1000L));
                int tenths = (int) (quizState.elapsedMillis / 100L - seconds * 10L);
                String timestring = seconds + "." + tenths + " s";

                Hashtable context = new Hashtable();

                context.put("###quizresulttitle###", "Quiz Results");
                context.put("###timelabel###", "TIME");
                context.put("###time###", timestring);
                context.put("###rightlabel###", "Correct answers");
                context.put("###right###", Integer.toString(quizState.rightCount));
                context.put("###wronglabel###", "Incorrect answers");
                context.put("###wrong###", Integer.toString(quizState.wrongCount));

                if (offlineMode) {
                    context.put("###leftcommand###", "Flight Mode");
                    context.put("###lefturl###", "prj://flightmode");
                    context.put("###rightcommand###", "Back");
                    context.put("###righturl###", "prj://statusGoOffline");
                } else {
                    context.put("###leftcommand###", "Home");
                    context.put("###lefturl###", "/Quizhub/midlet/members/headlines/headlines.jsp");
                    context.put("###rightcommand###", "Back");
                    context.put("###righturl###", "/Quizhub/midlet/members/quiz/quiz.jsp");
                }

                String page = new TemplateLoader().loadTemplate("/competeresults.xml", context);
                return M2Active.getInstance().sceneLoader.parseScene(page);
            }

            // Checked after the results branch, so a finished round still shows its results with
            // an empty store.
            if (QuizStore.getInstance().getQuestionCount() < 1) {
                String page = M2Active.getInstance().sceneLoader.readResource("/no_questions.xml");
                return M2Active.getInstance().sceneLoader.parseScene(page);
            }
            ++quizState.questionNumber;
            currentQuestion = QuizStore.getInstance().loadQuestion();
            Hashtable context = new Hashtable();

            context.put("###nr###", "Question " + quizState.questionNumber + "/" + 18);
            context.put("###situation###", currentQuestion.situation);
            context.put("###answera###", currentQuestion.answerA);
            context.put("###answerb###", currentQuestion.answerB);
            context.put("###answerc###", currentQuestion.answerC);

            if (offlineMode) {
                context.put("###leftcommand###", "Flight Mode");
                context.put("###lefturl###", "prj://flightmode");
                context.put("###rightcommand###", "Back");
                context.put("###righturl###", "prj://statusGoOffline");
            } else {
                context.put("###leftcommand###", "Home");
                context.put("###lefturl###", "/Quizhub/midlet/members/headlines/headlines.jsp");
                context.put("###rightcommand###", "Back");
                context.put("###righturl###", "/Quizhub/midlet/members/quiz/quiz.jsp");
            }

            String page = new TemplateLoader().loadTemplate("/compete.xml", context);
            return M2Active.getInstance().sceneLoader.parseScene(page);
        }


        return null;
    }

    /**
     * Connected if the last server reply succeeded or the socket manager reports a connection;
     * onlineFlag reflects only the most recent callback.
     */
    static private boolean hasConnection() {
        boolean ret = false;
        if (onlineFlag) {
            ret = true;
        } else if (SocketConnectionManager.getInstance().isConnected()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Posts the user key, duration in milliseconds, correct count and mode as a form body; the
     * reply goes to a new RankingCallback. An IOException is only logged, so callers cannot tell
     * that a post failed.
     */
    static private void postScore(int elapsedTime, int correctCount, String mode) {
        Downloader downloader = new Downloader();

        String userkey = AppConfig.getInstance().authKey;
        String url = "/Quizhub/QuizQuestionsServlet";

        // The path is relative, so the configured base and content URLs are put in front of it.
        if (!url.startsWith("http://")) {
            url = AppConfig.getInstance().baseUrl + AppConfig.getInstance().contentUrl + url;
        }
        String duration = String.valueOf(elapsedTime);
        String score = String.valueOf(correctCount);
        String body = "userkey=" + userkey + "&duration=" + duration + "&score=" + score + "&mode=" + mode;
        RankingCallback cb = new RankingCallback();

        try {
            downloader.download(url, body, 0L, cb, null);
        } catch (IOException e) {
            Log.log("error", "com.service2media.m2active.ProjectScene", 703, "postURL failed: ", e.getMessage());
        }
    }

    /**
     * Public wrapper around postScore; the feeder uses it to upload stored results and practice
     * counts.
     */
    static public void submitScore(int elapsedTime, int correctCount, String mode) {
        postScore(elapsedTime, correctCount, mode);
    }

    /**
     * Background loop that keeps the question store filled and uploads stored results; it is also
     * the DownloadListener for its own question downloads.
     */
    private static class QuestionFeeder implements Runnable, DownloadListener {
        private Vector items;

        private QuestionFeeder() {
            items = new Vector();
        }

        public void run() {
            while (!stopped) {
                try {
                    String userkey = AppConfig.getInstance().authKey;
                    // A pass does nothing while offline or while the auth key equals that literal
                    // value; the loop still sleeps and tries again.
                    if (!offlineMode && userkey.compareTo("S2M_ASSIGNKEY") != 0) {

                        // Lowers this thread's priority so work here yields to other threads.
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                        final QuizStore store = QuizStore.getInstance();
                        final int qcount = store.getQuestionCount();

                        // Question pool is full: submit a stored result, otherwise the pending practice count
                        if (qcount >= poolSize) {
                            // Each pass sends at most one loaded result, in play mode; only when
                            // no result is stored does it send the practice count.
                            if (store.getResultCount() > 0) {
                                QuizResult r = store.loadResult();

                                QuizScene.submitScore(r.elapsedMillis, r.correctCount, "play");
                            } else {


                                int nPractice = store.loadPracticeCount();
                                if (nPractice > 0) {
                                    QuizScene.submitScore(0, nPractice, "practice");
                                }
                            }
                        } else {
                            fetchPending = false;
                            // Asks for enough questions to refill the pool, but at least 18: with
                            // a target of 54, 40 stored gives 14, raised to 18, and 10 stored
                            // gives 44.
                            int n = poolSize - qcount;
                            if (n < 18) {
                                n = 18;
                            }

                            Downloader downloader = new Downloader();
                            Hashtable headerFields = new Hashtable();
                            headerFields.put("X-M2active-Userkey", AppConfig.getInstance().authKey);
                            String url = "/Quizhub/QuizQuestionsServlet?userkey=" + userkey + "&count=" + n;

                            if (!url.startsWith("http://")) {
                                url = AppConfig.getInstance().baseUrl + AppConfig.getInstance().contentUrl + url;
                            }
                            // The reply arrives in this feeder's onResponse, which saves the
                            // questions to the store.
                            downloader.download(url, 0L, this, false);
                        }
                        // The fetch branch clears the flag first, so this can only be true on a
                        // pass where the pool was full; it sends one count=0 request, whose reply
                        // also goes through onResponse.
                        if (fetchPending) {

                            fetchPending = false;

                            Downloader downloader = new Downloader();
                            Hashtable headerFields = new Hashtable();
                            headerFields.put("X-M2active-Userkey", AppConfig.getInstance().authKey);
                            String url = "/Quizhub/QuizQuestionsServlet?userkey=" + userkey + "&count=0";
                            if (!url.startsWith("http://")) {
                                url = AppConfig.getInstance().baseUrl + AppConfig.getInstance().contentUrl + url;
                            }
                            downloader.download(url, 0L, this, false);
                        }
                    }
                } catch (Throwable t) {
                    // Any Throwable is logged, so one failed pass does not end the loop.
                    Log.log("error", "com.service2media.m2active.ProjectScene", 801, "PC:" + t.getClass().getName() + " msg:", t.getMessage());
                }

                try {
                    // Passes run 30 seconds apart; an interrupt only cuts the sleep short.
                    Thread.sleep(30000L);
                } catch (InterruptedException e) {
                }
            }
        }

        public void onData(byte[] data) {
        }

        public void onHttpError(int status) {
            // A failed request makes hasConnection rely on the socket manager alone.
            QuizScene.onlineFlag = false;
            synchronized (this) {
                notify();
            }
        }

        public void onResponse(FormState formstate, String ctx, String overridelocation) {
            // Any reply marks the app online before its body is parsed as a question batch.
            QuizScene.onlineFlag = true;
            if (formstate != null) {
                try {
                    if (formstate.data != null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(formstate.data);
                        DataInputStream dis = new DataInputStream(bis);
                        QuizStore store = QuizStore.getInstance();
                        QuizQuestion question = new QuizQuestion();

                        int maxQcount = 10;

                        // Format: an int count, then for each question five UTF strings
                        // (situation, answers A to C, explanation) and one char for the correct
                        // answer; a count above poolSize drops the whole batch.
                        int qCount = dis.readInt();
                        if (qCount <= poolSize) {
                            for (int i = 0; i < qCount; ++i) {
                                question.setSituation(dis.readUTF());
                                question.setAnswerA(dis.readUTF());
                                question.setAnswerB(dis.readUTF());
                                question.setAnswerC(dis.readUTF());
                                question.setExplanation(dis.readUTF());
                                question.setCorrectAnswer(dis.readChar());
                                store.saveQuestion(question);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read failure partway through stops the batch; questions saved before it
                    // stay in the store.
                    Log.log("error", "com.service2media.m2active.ProjectScene", 860, "failed to read quizdata: ", e.getMessage());
                }
            }
            // Wakes any thread waiting on this listener's monitor.
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Handles the reply to a score post by reading the rank and, in compete mode, showing it in an
     * alert.
     */
    public static class RankingCallback implements DownloadListener {
        private Vector items;

        private RankingCallback() {
            items = new Vector();
        }

        public void onData(byte[] data) {
        }

        public void onHttpError(int status) {
            QuizScene.onlineFlag = false;
            synchronized (this) {
                notify();
            }
        }

        public void onResponse(FormState formstate, String ctx, String redirectUrl) {
            // Any reply marks the app online, even one that carries no rank.
            QuizScene.onlineFlag = true;
            if (formstate != null) {
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(formstate.data);

                    DataInputStream dis = new DataInputStream(bis);
                    QuizStore store = QuizStore.getInstance();
                    QuizQuestion question = new QuizQuestion();

                    // The reply's first int is the rank; it replaces personalRank whatever the
                    // mode.
                    QuizScene.personalRank = dis.readInt();

                    // The alert shows only in compete mode and only when the rank is not -1.
                    if (competeMode && QuizScene.personalRank != -1) {
                        M2Active.getInstance().showAlert(AlertType.INFO, null, "Your personal Rank # " + QuizScene.personalRank, null, null);

                    }
                } catch (IOException e) {
                    // If the int cannot be read, personalRank keeps its old value and the failure
                    // is logged.
                    Log.log("error", "com.service2media.m2active.ProjectScene", 919, "failed to read ranking: ", e.getMessage());
                }
            }
            synchronized (this) {
                notify();
            }
        }
    }
}
