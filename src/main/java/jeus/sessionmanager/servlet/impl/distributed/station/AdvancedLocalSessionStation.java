package jeus.sessionmanager.servlet.impl.distributed.station;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.servlet.station.LocalSessionStation;
import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.logging.JeusLogger;

/**
 * The primary copies of a distributed manager, with passivation to files.
 * <p>
 * A passivated session stays in the station, counted as passivated, with its attributes in a
 * file and none in memory. It comes back on getSession(id, true), on activate, and when it is
 * found invalid (so that destroying it unbinds its attributes). A session whose attributes are
 * still serialized (taken from a backup, upgraded, failed back or handed over) is turned into
 * objects on getSession(id, true).
 */
public class AdvancedLocalSessionStation extends LocalSessionStation {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Least idle time of a session passivated because a threshold was passed. The passivation
     * checks of the sessions take a positive time, and a session used this very millisecond is not
     * a candidate.
     */
    private static final long THRESHOLD_IDLE_MILLIS = 1;

    private final ServletContextConfig sessionConfig;
    private final DistributedSessionManagerConfig config;

    /**
     * null when the manager has no file passivation, or its folder could not be made.
     */
    private final PassivationFiles files;

    /**
     * The file of each passivated session held here, keyed by the session object.
     */
    private final Map<JeusDistributableWebSession, StoredFile> passivatedFiles =
            new ConcurrentHashMap<JeusDistributableWebSession, StoredFile>();

    /**
     * When each session was last handed out by getSession(id, true). Until the request marks the
     * session accessed, it is not passivated under it.
     */
    private final Map<String, Long> handedOut = new ConcurrentHashMap<String, Long>();

    public AdvancedLocalSessionStation(ServletContextConfig sessionConfig, DistributedSessionManagerConfig config) {
        this.sessionConfig = sessionConfig;
        this.config = config;
        this.files = PassivationFiles.open(config, "local");
    }

    /**
     * A passivated session whose attributes came with an upgraded backup copy takes its file over
     * from the backup station. A session replaced under the same id loses its file.
     */
    @Override
    public WebSession put(String internalId, WebSession session) {
        if (session instanceof JeusDistributableWebSession) {
            JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;
            MemoryReplicateSession serialized = distSession.getMemoryReplicatedSession();
            if (distSession.isFilePassivated() && serialized instanceof PassivatedCopy) {
                passivatedFiles.put(distSession, ((PassivatedCopy) serialized).stored);
            }
        }
        WebSession previous = super.put(internalId, session);
        if (previous != null && previous != session) {
            discard(previous, false);
        }
        return previous;
    }

    /**
     * Deletes the file of a passivated session. A removed session that is not invalidated and
     * still keeps its attributes serialized (an upgraded one being failed back) gets them back
     * into that serialized form first.
     */
    @Override
    public WebSession remove(String internalId) {
        WebSession session = super.remove(internalId);
        handedOut.remove(internalId);
        if (session != null) {
            discard(session, true);
        }
        return session;
    }

    /**
     * With needActivation, a passivated session is read back from its file and a serialized one
     * is turned into objects. null when that fails; the session then stays as it was.
     */
    @Override
    public WebSession getSession(String internalId, boolean needActivation) {
        WebSession session = sessions.get(internalId);
        if (!needActivation || !(session instanceof JeusDistributableWebSession)) {
            return session;
        }
        JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;
        handedOut.put(internalId, System.currentTimeMillis());
        synchronized (distSession) {
            if (distSession.isFilePassivated()) {
                try {
                    restore(distSession);
                } catch (Exception e) {
                    return null;
                }
            } else if (distSession.isSerialized()) {
                try {
                    distSession.deSerializeForService();
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.AttributeReadFailed_2784_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.AttributeReadFailed_2784_LEVEL,
                                JeusMessage_Session_Distributed.AttributeReadFailed_2784, e.toString(), e);
                    }
                    return null;
                }
            }
        }
        return distSession;
    }

    /**
     * Makes a copy fetched from another server or from the backup station usable here: its
     * attributes come back from its file if it is passivated, or else from their serialized form.
     *
     * @throws Exception if the attributes cannot be read back
     */
    public void activate(JeusDistributableWebSession session) throws Exception {
        synchronized (session) {
            if (session.isFilePassivated()) {
                restore(session);
            } else {
                session.deSerializeForActivation();
            }
            session.setRemotePassivated(false);
        }
    }

    @Override
    public int getActiveSessionCount() {
        return Math.max(0, sessions.size() - passivatedFiles.size());
    }

    @Override
    public int getPassivatedSessionCount() {
        return passivatedFiles.size();
    }

    /**
     * Invalid sessions that are passivated are read back, so that destroying them unbinds their
     * attributes. With timeMin null, valid sessions are then passivated by timeout, count
     * threshold and memory threshold.
     */
    @Override
    public List<WebSession> scavenge(Integer timeMin) {
        if (timeMin == null && logger.isLoggable(JeusMessage_Session_Distributed.StartSessionScavenge_1501_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.StartSessionScavenge_1501_LEVEL,
                    JeusMessage_Session_Distributed.StartSessionScavenge_1501, config.getSessionManagerName());
        }
        List<WebSession> invalid = super.scavenge(timeMin);
        for (WebSession session : invalid) {
            if (!(session instanceof JeusDistributableWebSession)) {
                continue;
            }
            JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;
            synchronized (distSession) {
                if (distSession.isFilePassivated() && !distSession.isExpired()) {
                    try {
                        restore(distSession);
                    } catch (Exception e) {
                        // logged by restore; the session is destroyed without its attributes
                    }
                }
            }
        }
        if (timeMin == null && files != null) {
            Set<WebSession> skipped = Collections.newSetFromMap(new IdentityHashMap<WebSession, Boolean>());
            skipped.addAll(invalid);
            passivateSessions(skipped);
        }
        return invalid;
    }

    @Override
    public void clear() {
        List<WebSession> held = new ArrayList<WebSession>(sessions.values());
        super.clear();
        handedOut.clear();
        for (WebSession session : held) {
            discard(session, false);
        }
    }

    /**
     * Passivates valid sessions by the passivation rules of PassivationFiles.passivateByRules.
     */
    private void passivateSessions(final Set<WebSession> skipped) {
        PassivationFiles.passivateByRules(config, new Candidates<JeusDistributableWebSession>() {
            public List<JeusDistributableWebSession> inMemory() {
                List<JeusDistributableWebSession> inMemory = new ArrayList<JeusDistributableWebSession>();
                for (WebSession session : sessions.values()) {
                    if (!skipped.contains(session) && session instanceof JeusDistributableWebSession
                            && !((JeusDistributableWebSession) session).isFilePassivated()) {
                        inMemory.add((JeusDistributableWebSession) session);
                    }
                }
                return inMemory;
            }

            public long getLastAccessedTime(JeusDistributableWebSession session) {
                return session.getLastAccessedTime();
            }

            public boolean passivate(JeusDistributableWebSession session, long now, long idleMillis) {
                return AdvancedLocalSessionStation.this.passivate(session, now, idleMillis);
            }
        }, new Level[] { JeusMessage_Session_Distributed.LocalSessionPassivateByTimeout_1509_LEVEL,
                JeusMessage_Session_Distributed.LocalSessionPassivateByCount_1504_LEVEL,
                JeusMessage_Session_Distributed.LocalSessionPassivateByMemory_1506_LEVEL },
                new int[] { JeusMessage_Session_Distributed.LocalSessionPassivateByTimeout_1509,
                        JeusMessage_Session_Distributed.LocalSessionPassivateByCount_1504,
                        JeusMessage_Session_Distributed.LocalSessionPassivateByMemory_1506 });
    }

    /**
     * Writes the attributes of a session idle longer than idleMillis to a file and drops them
     * from memory.
     */
    private boolean passivate(JeusDistributableWebSession session, long now, long idleMillis) {
        String internalId = session.getInternalId();
        synchronized (session) {
            if (sessions.get(internalId) != session || session.isExpired()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL,
                            JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402, internalId);
                }
                return false;
            }
            if (!session.checkPassivation(now, idleMillis) || isHandedOut(internalId, session)) {
                return false;
            }

            List<ByteArray> serialized = new ArrayList<ByteArray>();
            int length;
            try {
                length = session.serializeOnlyAttributeForFilePassivation(serialized);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SerializeForPassivateFailed_2486_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SerializeForPassivateFailed_2486_LEVEL,
                            JeusMessage_Session_Distributed.SerializeForPassivateFailed_2486, internalId, e);
                }
                return false;
            }
            if (logger.isLoggable(JeusMessage_Session_Distributed.SerializeForPassivate_2403_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SerializeForPassivate_2403_LEVEL,
                        JeusMessage_Session_Distributed.SerializeForPassivate_2403,
                        new Object[] { internalId, String.valueOf(session.isValid(now)), String.valueOf(length) });
            }

            StoredFile stored;
            try {
                stored = files.write(internalId, serialized);
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482_LEVEL,
                            JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482, e);
                }
                return false;
            }
            passivatedFiles.put(session, stored);
            session.setFilePassivated(true);
            MemoryReplicateSession serializedSession = session.getMemoryReplicatedSession();
            if (serializedSession != null) {
                serializedSession.setFilePassivated(true);
            }
            if (logger.isLoggable(JeusMessage_Session_Distributed.MemorySessionFilePassivated_2404_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MemorySessionFilePassivated_2404_LEVEL,
                        JeusMessage_Session_Distributed.MemorySessionFilePassivated_2404, internalId);
            }
            return true;
        }
    }

    /**
     * True while the session was handed out by getSession(id, true) and not marked accessed
     * since.
     */
    private boolean isHandedOut(String internalId, JeusDistributableWebSession session) {
        Long handedOutAt = handedOut.get(internalId);
        if (handedOutAt == null) {
            return false;
        }
        if (handedOutAt <= session.getLastAccessedTime()) {
            handedOut.remove(internalId, handedOutAt);
            return false;
        }
        return true;
    }

    private StoredFile storedFileOf(JeusDistributableWebSession session) {
        StoredFile stored = passivatedFiles.get(session);
        if (stored == null && session.getMemoryReplicatedSession() instanceof PassivatedCopy) {
            stored = ((PassivatedCopy) session.getMemoryReplicatedSession()).stored;
        }
        return stored;
    }

    /**
     * Reads a passivated session's attributes back from its file into objects, then deletes the
     * file. On failure it logs, the session stays passivated and the file is kept. The caller
     * holds the session's lock.
     */
    private void restore(JeusDistributableWebSession session) throws Exception {
        StoredFile stored = storedFileOf(session);
        if (stored == null) {
            throw new FileNotFoundException("No passivation file for the session " + session.getInternalId());
        }
        MemoryReplicateSession previous = session.getMemoryReplicatedSession();
        MemoryReplicateSession serialized = previous != null ? previous : new MemoryReplicateSession(session.getInternalId());
        try {
            stored.readInto(serialized);
            session.setMemoryReplicateSession(serialized);
            session.setFilePassivated(false);
            session.deSerializeForActivation();
        } catch (Exception e) {
            serialized.setFilePassivated(true);
            session.setMemoryReplicateSession(previous);
            session.setFilePassivated(true);
            if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesLoadFailed_2481_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.PassivateFilesLoadFailed_2481_LEVEL,
                        JeusMessage_Session_Distributed.PassivateFilesLoadFailed_2481, e);
            }
            throw e;
        }
        passivatedFiles.remove(session);
        stored.delete();
    }

    /**
     * Deletes the file of a session leaving the station. With keepSerialized, a session that is
     * not invalidated and still has its attributes serialized gets them back into that form
     * first.
     */
    private void discard(WebSession session, boolean keepSerialized) {
        if (!(session instanceof JeusDistributableWebSession)) {
            return;
        }
        JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;
        synchronized (distSession) {
            StoredFile stored = passivatedFiles.remove(distSession);
            if (stored == null && distSession.isFilePassivated()) {
                stored = storedFileOf(distSession);
            }
            if (stored == null) {
                return;
            }
            MemoryReplicateSession serialized = distSession.getMemoryReplicatedSession();
            if (keepSerialized && serialized != null && !distSession.isExpired()) {
                try {
                    stored.readInto(serialized);
                    distSession.setFilePassivated(false);
                } catch (IOException e) {
                    serialized.setFilePassivated(true);
                    if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesLoadFailed_2481_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.PassivateFilesLoadFailed_2481_LEVEL,
                                JeusMessage_Session_Distributed.PassivateFilesLoadFailed_2481, e);
                    }
                }
            }
            stored.delete();
        }
    }

    /**
     * One station's sessions as the passivation rules see them.
     */
    interface Candidates<T> {
        /**
         * The candidates whose attributes are in memory, in a new list.
         */
        List<T> inMemory();

        long getLastAccessedTime(T candidate);

        /**
         * Passivates the candidate if it is idle longer than idleMillis.
         */
        boolean passivate(T candidate, long now, long idleMillis);
    }

    /**
     * The passivation files of one station. Under the configured file path (or a default one when
     * it is missing or cannot be made) each station has its own folder,
     * &lt;path&gt;/&lt;server&gt;/&lt;manager&gt;/&lt;local|backup&gt;, emptied when the station
     * is made. In it numbered sub-folders 0, 1, 2, ... hold at most single-folder-file-limit files
     * each (no limit when that is 0 or less); a file goes into the lowest-numbered sub-folder with
     * room. A file holds an attribute count and that many attribute records, the form
     * MemoryReplicateSession.readSession(bytes, false) reads.
     */
    static final class PassivationFiles {
        private final File root;
        private final int folderLimit;
        /** Files held per sub-folder, guarded by this. */
        private final Map<Integer, Integer> folderCounts = new HashMap<Integer, Integer>();
        private int currentFolder;

        private PassivationFiles(File root, int folderLimit) {
            this.root = root;
            this.folderLimit = folderLimit;
        }

        /**
         * @return null when the manager has no file passivation or the folder cannot be made
         */
        static PassivationFiles open(DistributedSessionManagerConfig config, String kind) {
            if (!config.useFile()) {
                return null;
            }
            File base = passivationBase(config.getFilePath());
            File root = new File(new File(new File(base, fileName(config.getServerName())),
                    fileName(config.getSessionManagerName())), kind);
            // Files left by an earlier run of this server belong to sessions that are gone.
            deleteContents(root);
            if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesInitFailed_2480_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivateFilesInitFailed_2480_LEVEL,
                            JeusMessage_Session_Distributed.PassivateFilesInitFailed_2480);
                }
                return null;
            }
            if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesPathInit_2401_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.PassivateFilesPathInit_2401_LEVEL,
                        JeusMessage_Session_Distributed.PassivateFilesPathInit_2401, root.getPath());
            }
            int limit = config.getSingleFolderFileLimit();
            return new PassivationFiles(root, limit > 0 ? limit : Integer.MAX_VALUE);
        }

        private static File passivationBase(String path) {
            File defaultBase = new File(System.getProperty("java.io.tmpdir"), "session-passivation");
            if (path == null || path.isEmpty()) {
                return defaultBase;
            }
            File base = new File(path);
            if (base.exists() && !base.isDirectory()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesCreateFailedByAlreadyExist_2484_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivateFilesCreateFailedByAlreadyExist_2484_LEVEL,
                            JeusMessage_Session_Distributed.PassivateFilesCreateFailedByAlreadyExist_2484, path);
                }
                return defaultBase;
            }
            if (!base.isDirectory() && !base.mkdirs() && !base.isDirectory()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesCreatePathFailed_2483_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivateFilesCreatePathFailed_2483_LEVEL,
                            JeusMessage_Session_Distributed.PassivateFilesCreatePathFailed_2483, path);
                }
                return defaultBase;
            }
            return base;
        }

        private static String fileName(String name) {
            if (name == null || name.isEmpty()) {
                return "_";
            }
            return name.replaceAll("[^A-Za-z0-9._-]", "_");
        }

        private static void deleteContents(File folder) {
            File[] children = folder.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteContents(child);
                }
                child.delete();
            }
        }

        /**
         * Writes the parts one after the other into a new file.
         */
        StoredFile write(String internalId, List<ByteArray> parts) throws IOException {
            int folder = allocate();
            File file = null;
            try {
                File dir = new File(root, String.valueOf(folder));
                if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                    throw new IOException("Cannot create the folder " + dir);
                }
                file = File.createTempFile(fileName(internalId) + "--", ".ses", dir);
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    for (ByteArray part : parts) {
                        out.write(part.getArray(), part.getOffset(), part.getLength());
                    }
                }
                return new StoredFile(this, file, folder);
            } catch (IOException e) {
                if (file != null) {
                    file.delete();
                }
                release(folder);
                throw e;
            }
        }

        private synchronized int allocate() {
            if (countIn(currentFolder) >= folderLimit) {
                currentFolder = 0;
                while (countIn(currentFolder) >= folderLimit) {
                    currentFolder++;
                }
            }
            folderCounts.put(currentFolder, countIn(currentFolder) + 1);
            return currentFolder;
        }

        private synchronized void release(int folder) {
            int count = countIn(folder) - 1;
            if (count > 0) {
                folderCounts.put(folder, count);
            } else {
                folderCounts.remove(folder);
            }
        }

        private int countIn(int folder) {
            Integer count = folderCounts.get(folder);
            return count == null ? 0 : count;
        }

        /**
         * Passivates by the rules in order: the candidates idle longer than the passivation timeout
         * (ms); then, when more than the count threshold are in memory, the least recently accessed
         * down to threshold * ratio; then, when more of the heap than the memory threshold (percent)
         * is in use, the least recently accessed down to ratio of those in memory. A timeout or
         * threshold of 0 or less is off. A rule that passivated any is logged with its entry of
         * levels and messages (timeout, count, memory).
         */
        static <T> void passivateByRules(DistributedSessionManagerConfig config, Candidates<T> candidates,
                                         Level[] levels, int[] messages) {
            long now = System.currentTimeMillis();

            long timeout = config.getPassivationTimeout();
            if (timeout > 0) {
                int passivated = 0;
                for (T candidate : candidates.inMemory()) {
                    if (candidates.passivate(candidate, now, timeout)) {
                        passivated++;
                    }
                }
                report(config, levels[0], messages[0], timeout, passivated);
            }

            float ratio = config.getPassivationRatio();
            int countThreshold = config.getPassivationCountThreshold();
            if (countThreshold > 0) {
                List<T> inMemory = candidates.inMemory();
                if (inMemory.size() > countThreshold) {
                    report(config, levels[1], messages[1], countThreshold, passivateLeastRecent(candidates, inMemory,
                            inMemory.size() - keepCount(countThreshold, ratio), now));
                }
            }

            int memoryThreshold = config.getPassivationMemoryThreshold();
            if (memoryThreshold > 0 && usedMemoryPercent() > memoryThreshold) {
                List<T> inMemory = candidates.inMemory();
                report(config, levels[2], messages[2], memoryThreshold, passivateLeastRecent(candidates, inMemory,
                        inMemory.size() - keepCount(inMemory.size(), ratio), now));
            }
        }

        /**
         * Passivates up to count of the candidates, those accessed longest ago first.
         */
        private static <T> int passivateLeastRecent(Candidates<T> candidates, List<T> inMemory, int count, long now) {
            if (count <= 0) {
                return 0;
            }
            inMemory.sort(Comparator.comparingLong(candidates::getLastAccessedTime));
            int passivated = 0;
            for (T candidate : inMemory) {
                if (passivated >= count) {
                    break;
                }
                if (candidates.passivate(candidate, now, THRESHOLD_IDLE_MILLIS)) {
                    passivated++;
                }
            }
            return passivated;
        }

        private static void report(DistributedSessionManagerConfig config, Level level, int message, long threshold,
                                   int passivated) {
            if (passivated > 0 && logger.isLoggable(level)) {
                logger.log(level, message, new Object[] { config.getSessionManagerName(), String.valueOf(threshold),
                        String.valueOf(passivated) });
            }
        }

        /**
         * How many sessions stay in memory when a threshold of base was passed: base times the
         * ratio, the ratio taken between 0 and 1.
         */
        private static int keepCount(int base, float ratio) {
            float share = Math.max(0f, Math.min(1f, ratio));
            return (int) (base * share);
        }

        /**
         * The share of the maximum heap in use, in percent.
         */
        private static int usedMemoryPercent() {
            Runtime runtime = Runtime.getRuntime();
            long used = runtime.totalMemory() - runtime.freeMemory();
            return (int) (used * 100 / runtime.maxMemory());
        }
    }

    /**
     * One passivation file and the station files it counts in.
     */
    static final class StoredFile {
        private final PassivationFiles owner;
        private final File file;
        private final int folder;
        private boolean deleted;

        StoredFile(PassivationFiles owner, File file, int folder) {
            this.owner = owner;
            this.file = file;
            this.folder = folder;
        }

        /**
         * Reads the attributes of the file into a session that holds none, clearing its passivated
         * mark; on failure the session is left passivated.
         *
         * @throws IOException if the file cannot be read or does not give all its attributes
         */
        void readInto(MemoryReplicateSession session) throws IOException {
            byte[] bytes = Files.readAllBytes(file.toPath());
            int expected = bytes.length < 4 ? 0 : ByteUtil.convertToInt(bytes);
            session.setFilePassivated(false);
            try {
                session.readSession(bytes, false);
            } catch (Exception e) {
                session.setFilePassivated(true);
                throw new IOException(e);
            }
            int read = session.getAttributes().size();
            if (read != expected) {
                session.setFilePassivated(true);
                throw new IOException("Read " + read + " of " + expected + " attributes from " + file);
            }
        }

        /**
         * @return false when the file is still there
         */
        synchronized boolean delete() {
            if (deleted) {
                return true;
            }
            if (file.delete() || !file.exists()) {
                deleted = true;
                owner.release(folder);
                return true;
            }
            return false;
        }
    }

    /**
     * A passivated backup copy handed over for an upgrade: it carries the backup file, which the
     * local station takes over when the upgraded session is stored.
     */
    static final class PassivatedCopy extends MemoryReplicateSession {
        private final StoredFile stored;

        PassivatedCopy(MemoryReplicateSession copy, StoredFile stored) {
            super(copy.getInternalId());
            initialize(copy.getCreationTime(), copy.getLastAccessedTime(), copy.getThisAccessedTime(),
                    copy.getMaxInactiveInterval());
            this.stored = stored;
            setFilePassivated(true);
        }
    }
}
