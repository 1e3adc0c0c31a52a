package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One cluster node of the example host, run as its own process the way a user starts it, and
 * driven through its standard input. Its log goes to a file that a test can read.
 */
public class HostProcess implements AutoCloseable {
    private static int nextPort = 20000 + new java.util.Random().nextInt(2000) * 10;

    private final String server;
    private final List<String> arguments;
    private final File log;
    private Process process;
    private PrintWriter in;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

    /**
     * @return a port no process listens on now
     */
    public static synchronized int freePort() {
        while (true) {
            int port = nextPort++;
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // taken, try the next one
            }
        }
    }

    /**
     * @param peers   name:port of the other nodes, comma separated
     * @param options further host options, as flag and value pairs
     */
    public HostProcess(String server, int port, String peers, String... options) throws IOException {
        this.server = server;
        this.arguments = new ArrayList<String>(Arrays.asList("--server", server, "--port", String.valueOf(port), "--peers", peers));
        this.arguments.addAll(Arrays.asList(options));
        this.log = File.createTempFile("host-" + server + "-", ".log");
        this.log.deleteOnExit();
        start();
    }

    /**
     * Starts the node again after kill or exit, with the same options.
     */
    public void start() throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "host.SessionHost"));
        command.addAll(arguments);
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
        in = new PrintWriter(process.getOutputStream(), true);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = out.readLine()) != null) {
                    answers.add(line);
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * @return the node's one-line answer to the command
     */
    public String send(String command) throws Exception {
        in.println(command);
        String answer = answers.poll(30, TimeUnit.SECONDS);
        if (answer == null) {
            throw new AssertionError(server + " did not answer " + command + "\n" + log());
        }
        return answer;
    }

    /**
     * @return the external id of a new session
     */
    public String create() throws Exception {
        String answer = send("create");
        if (!answer.startsWith("OK ")) {
            throw new AssertionError(answer);
        }
        return answer.substring(3);
    }

    /**
     * @return the attribute's value as a request on this node reads it, or the error answer
     */
    public String get(String id, String name) throws Exception {
        String answer = send("get " + id + " " + name);
        return answer.startsWith("OK value=") ? answer.substring(9, answer.indexOf(" id=")) : answer;
    }

    /**
     * @return the counters of the node's manager, by name
     */
    public Map<String, String> stats() throws Exception {
        Map<String, String> stats = new HashMap<String, String>();
        for (String pair : send("stats").substring(3).split(" ")) {
            String[] nameAndValue = pair.split("=", 2);
            stats.put(nameAndValue[0], nameAndValue[1]);
        }
        return stats;
    }

    public String stat(String name) throws Exception {
        return stats().get(name);
    }

    /**
     * Waits until the counter has the value, and fails with the node's log when it never gets it.
     */
    public void awaitStat(String name, String value) throws Exception {
        await(() -> value.equals(stat(name)), name + "=" + value);
    }

    /**
     * Waits until the node's log holds the text.
     */
    public void awaitLog(String text) throws Exception {
        await(() -> log().contains(text), "the log line " + text);
    }

    /**
     * Waits until the condition holds; a check that throws counts as not yet.
     */
    public void await(Callable<Boolean> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(server + " never reached " + what + "\n" + log());
            }
            Thread.sleep(100);
        }
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(log.toPath()));
    }

    /**
     * @return how many times the text stands in the node's log
     */
    public int logCount(String text) throws IOException {
        return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /**
     * Ends the process at once, as kill -9 does.
     */
    public void kill() throws InterruptedException {
        process.destroyForcibly().waitFor();
    }

    /**
     * Stops the node cleanly with exit, or kills it if it does not end.
     */
    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            in.println("exit");
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                kill();
            }
        }
    }

    /**
     * Starts nodes s1, s2, ... that all know each other, with the same options.
     */
    public static List<HostProcess> cluster(int count, String... options) throws IOException {
        int[] ports = new int[count];
        for (int i = 0; i < count; i++) {
            ports[i] = freePort();
        }
        List<HostProcess> nodes = new ArrayList<HostProcess>();
        for (int i = 0; i < count; i++) {
            StringBuilder peers = new StringBuilder();
            for (int j = 0; j < count; j++) {
                if (j != i) {
                    peers.append(peers.length() == 0 ? "" : ",").append("s").append(j + 1).append(':').append(ports[j]);
                }
            }
            nodes.add(new HostProcess("s" + (i + 1), ports[i], peers.toString(), options));
        }
        return nodes;
    }

    /**
     * Waits until every node's manager names its backup servers, that is until all have joined.
     */
    public static void awaitJoined(List<HostProcess> nodes) throws Exception {
        for (HostProcess node : nodes) {
            node.await(() -> !"[]".equals(node.stat("backupServers")), "a backup server");
        }
    }

    public static void closeAll(List<HostProcess> nodes) throws Exception {
        for (HostProcess node : nodes) {
            node.close();
        }
    }
}
