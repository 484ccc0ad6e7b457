/*
 * Sends a file to a serial-connected device in numbered packets and collects the device's verdict,
 * using three threads that share this object's volatile flags. The constructors that take a file
 * call init, which syncs the sequence number, starts a timeout thread, starts a reader thread that
 * assembles incoming bytes into inputBuffup, and then starts the sender. The constructors that
 * take a saved last packet start nothing until sendLastPac is called. The sender writes a frame
 * and sleeps until the reader interrupts it with a stored reply, then checks the reply, asks for
 * status and retries. getAnswer blocks until the timeout thread sets finish, then returns the
 * Answer.
 */
package raltenia.comm;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import raltenia.protocol.Answer;
import raltenia.protocol.BuffItem;
import raltenia.protocol.Bytes;
import raltenia.protocol.StatusReturn;
import raltenia.utils.AppenderOut;
import raltenia.utils.LibUtils;

public class UploadFlow {

    /**
     * Frame sequence number placed in each packet by convertPacket; init starts it from the
     * SendSync answer, and it wraps from 255 to 0.
     */
    private int seq = 0;
    /**
     * Number of bytes the reader expects in the current reply frame. The sender sets it before
     * writing (1 after a packet, 12 after a status request), and the reader adjusts it from the
     * frame's first byte and its length bytes.
     */
    private volatile int tbr = 0;
    /**
     * Set by the sender to make the reader store the next received byte at index 0 again; the
     * reader clears it when it does so.
     */
    private volatile boolean reseta;

    private Thread thrup;
    private Thread thr2up;
    /**
     * Holds the last reply frame as 0..255 values followed by a 256 end marker; tbr is capped at
     * 8217 so the marker always fits. The sender clears indices 0, 4, 5, 7, 9 and 10 between
     * attempts, while 11 to 14 are left for testReturn.
     */
    private int inputBuffup[] = new int[8218];

    private OutputStream outputStream;
    private InputStream inputStream;

    private Answer ans;

    /**
     * Ends the send and status loops: set when a step completes, and also by the timeout thread so
     * waiting loops exit; callers clear it before the next step.
     */
    private volatile boolean ok;
    /**
     * Set when the timeout thread's full sleep elapses, or by sendPacket when resends run out; the
     * loops check it and give up.
     */
    private volatile boolean timeover;
    /**
     * Guarded by finishObject and set only by UploadWait; getAnswer waits for it.
     */
    private boolean finish;


    /**
     * Stops the reader loop and makes the sender's loops return; set when the upload ends, fails
     * or is cancelled.
     */
    private volatile boolean endup;
    private Thread readerup;

    /**
     * Index where the reader stores the next byte of a reply frame.
     */
    private volatile int ja = 0;

    private RandomAccessFile file_up;
    /**
     * Monitor for finish, created fresh by init and initLastPac, so getAnswer needs one of them to
     * have run first.
     */
    private Object finishObject;
    private long len_file = 0;

    private int tries;
    private int time_wak;
    private int timeout_co;
    private int time_between;
    /**
     * While true the reader drops incoming bytes. The reader sets it after storing a full frame so
     * the frame stays intact, and the sender clears it before each write so the reply can be
     * stored.
     */
    private volatile boolean lockedup;

    private Component comp;

    /**
     * Total packet count from setSize; count below is the number of packets confirmed so far.
     */
    private int pedacos = 0;
    private int count = 0;
    /**
     * Set while getStatus waits for paper; endPaperOut or interruptUp clear it so the wait can
     * end.
     */
    private volatile boolean paperOut = false;

    private boolean info;
    private boolean debug;

    private boolean verifyPaper = false;
    /**
     * When false, UploadRun sends every packet but the last and keeps the last one in last_pac,
     * last_count and last_pedacos for a later sendLastPac.
     */
    private boolean sendLastPacAuto = true;

    /**
     * Saved last packet body, its packet count and the total passed with it when it is sent later.
     */
    private byte[] last_pac;
    private int last_count;
    private int last_pedacos;

    // to upload
    public UploadFlow(InputStream in, OutputStream out,
            RandomAccessFile file_up, long len, int tries, int time_wak,
            int timeout_co, int time_between, Component comp, boolean info,
            boolean debug) {
        this.outputStream = out;
        this.inputStream = in;
        this.file_up = file_up;
        this.len_file = len;
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.time_between = time_between;
        this.comp = comp;
        this.info = info;
        this.debug = debug;
        // init starts the threads, so every field they read must be set before this call.
        init();
    }

    // to send last pac
    public UploadFlow(InputStream in, OutputStream out, int tries,
            int time_wak, int timeout_co, int time_between, Component comp,
            boolean info, boolean debug, int pac_count, byte[] last_pac) {
        this.outputStream = out;
        this.inputStream = in;
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.time_between = time_between;
        this.comp = comp;
        this.info = info;
        this.debug = debug;
        this.last_count = pac_count;
        this.last_pac = last_pac;
        // last_pedacos is passed to sendPacket and getStatus as the total, so pac_count 5 gives 7.
        // This constructor starts no thread, so sendLastPac must be called before getAnswer.
        this.last_pedacos = pac_count + 2;


    }

    // to upload
    public UploadFlow(InputStream in, OutputStream out,
            RandomAccessFile file_up, long len, int tries, int time_wak,
            int timeout_co, int time_between) {
        this.outputStream = out;
        this.inputStream = in;
        this.file_up = file_up;
        this.len_file = len;
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.time_between = time_between;
        this.info = false;
        this.debug = false;
        init();
    }

    // to send last pac
    public UploadFlow(InputStream in, OutputStream out, int tries,
            int time_wak, int timeout_co, int time_between, int pac_count,
            byte[] last_pac) {
        this.outputStream = out;
        this.inputStream = in;
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.time_between = time_between;
        this.info = false;
        this.debug = false;
        this.last_count = pac_count;
        this.last_pac = last_pac;
        this.last_pedacos = pac_count + 2;


    }

    private void init() {
        // SendSync uses the same streams before the reader thread exists, and its answer becomes
        // the first frame sequence number.
        SendSync ss = new SendSync(inputStream, outputStream);
        seq = ss.getAnswer();
        reseta = false;
        ok = false;
        timeover = false;
        finish = false;
        endup = false;
        // Bytes that arrive before the first write are dropped, since the sender clears this flag
        // only right before it writes.
        lockedup = true;
        finishObject = new Object();

        this.tbr = 0;
        this.ja = 0;
        this.ans = new Answer();

        int timeout = 1800000; //half hour
        // startTimer must run before inicialize: it creates thrup, and the reader loop stops at
        // once while thrup is null.
        startTimer(timeout);
        setSize();
        inicialize();
        // The sender starts last, after the reader's 100 ms head start, so the reader is already
        // running when the first packet goes out.
        this.thrup.start();
    }

    private void initLastPac() {
        reseta = false;
        ok = false;
        timeover = false;
        finish = false;
        endup = false;
        lockedup = true;
        finishObject = new Object();

        this.tbr = 0;
        this.ja = 0;
        this.ans = new Answer();

        int timeout = 60000; // one minute
        // Uses UploadLastPacRun and skips both SendSync and setSize, so seq and pedacos keep their
        // current values.
        startTimer_2(timeout);
        inicialize();
        this.thrup.start();
    }

    /**
     * Starts the last-packet send and returns true at once; the outcome comes from getAnswer.
     */
    public boolean sendLastPac() {
        initLastPac();
        return true;
    }

    /**
     * Changes the retry count and delays that the sender loops read on their next pass.
     */
    public void setValues(int tries, int time_wak, int timeout_co,
            int time_between, boolean info, boolean debug) {
        this.time_between = time_between;
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.info = info;
        this.debug = debug;
    }

    public void setVerifyPaper(boolean set) {
        verifyPaper = set;
    }

    public void setSendLastPacAuto(boolean set) {
        sendLastPacAuto = set;
    }

    public boolean isVerifyPaper() {
        return verifyPaper;
    }

    public boolean isSendLastPacAuto() {
        return sendLastPacAuto;
    }

    public int getPacCount() {
        return last_count;
    }

    /**
     * Returns the stored array itself; when UploadRun filled it, it holds the three header bytes
     * and then the data.
     */
    public byte[] getLastPacData() {
        return last_pac;
    }

    private void setSize() {
        long tamanho = this.len_file;
        // Chunks are 1021 bytes, the same size UploadRun reads; with the three header bytes each
        // packet body is 1024 bytes.
        int size = 1021;
        if (tamanho == 0) {
            this.pedacos = 1;
        } else {
            if (tamanho % size != 0) {
                // This rounds up: a 2500-byte file gives 2500 / 1021 = 2, plus 1, so 3 packets;
                // exactly 2042 bytes gives 2. An empty file still gets one packet.
                this.pedacos = (int) tamanho / size + 1;
            } else {
                this.pedacos = (int) tamanho / size;
            }
        }
    }

    /**
     * Starts the reader thread on the input stream and then pauses 100 ms; an interrupt during the
     * pause is ignored.
     */
    private void inicialize() {
        this.readerup = new Thread(new SerialReader(inputStream));
        this.readerup.setName("ReaderUP");
        this.endup = false;

        AppenderOut.debug("Start reader", UploadFlow.class, comp, debug);
        this.readerup.start();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Creates the sender thread without starting it and starts the timeout thread; init starts
     * thrup once the reader is running.
     */
    public boolean startTimer(int timeout) {
        thrup = new Thread(new UploadRun());
        thrup.setName("UP");
        thr2up = new Thread(new UploadWait(timeout));
        thr2up.setName("TimeoutUP");
        thr2up.start();
        return true;
    }

    public boolean startTimer_2(int timeout) {
        thrup = new Thread(new UploadLastPacRun());
        thrup.setName("UP");
        thr2up = new Thread(new UploadWait(timeout));
        thr2up.setName("TimeoutUP");
        thr2up.start();
        return true;
    }

    /**
     * Blocks until UploadWait sets finish, either because the sender interrupted it or because the
     * timeout elapsed. It then waits for both threads to end so ans is no longer being written,
     * sets endup to stop the reader, and drops the thread references.
     */
    public Answer getAnswer() {
        synchronized (finishObject) {
            while (!finish) {
                try {
                    finishObject.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        while (thrup.isAlive()) {
        }
        while (thr2up.isAlive()) {
        }
        endup = true;
        thrup = null;
        thr2up = null;
        readerup = null;
        return ans;
    }

    /**
     * Cancels from another thread. endup makes each loop return at its next check, and clearing
     * paperOut releases a paper wait in getStatus. Interrupting thrup cuts a sleep short, and
     * interrupting the timer lets it set finish so getAnswer returns with a failed answer.
     */
    public void interruptUp() {
        endup = true;
        paperOut = false;
        thrup.interrupt();
        ans.setSucesso(false);
        if (thr2up.isAlive()) {
            thr2up.interrupt();
        }
    }

    /**
     * getTotal and getCount report progress: count rises by one for each confirmed packet out of
     * pedacos.
     */
    public int getTotal() {
        return pedacos;
    }

    public int getCount() {
        return count;
    }

    public boolean isPaperOut() {
        return paperOut;
    }

    /**
     * Lets a sender parked in getStatus for paper continue; it then sends the status request
     * again.
     */
    public void endPaperOut() {
        paperOut = false;
    }

    /**
     * Timeout thread. An interrupt means the sender finished first. A full sleep means time ran
     * out, so it sets ok to break waiting loops and timeover to make them give up. Both ways end
     * with finish set and getAnswer notified.
     */
    private class UploadWait implements Runnable {

        private int timeout;

        public UploadWait(int timeout) {
            this.timeout = timeout;
        }

        public void run() {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ed) {
                AppenderOut.debug("Terminou antes do tempo máximo de " + Integer.toString(timeout / 1000) + "s", UploadFlow.class, comp, debug);
                synchronized (finishObject) {
                    finish = true;
                    finishObject.notify();
                }
                return;
            }
            AppenderOut.debug("Excedeu o tempo máximo de " + Integer.toString(timeout / 1000) + "s", UploadFlow.class, comp, debug);
            ok = true;
            timeover = true;
            synchronized (finishObject) {
                finish = true;
                finishObject.notify();
            }
        }
    }

    /**
     * Reads the file one chunk at a time and sends each chunk as a packet, resending a packet
     * until sendPacket confirms it or tentativas passes tries.
     */
    private class UploadRun implements Runnable {

        public void run() {
            // The chunk size is the file length when it is shorter than 1021: a 500-byte file uses
            // 500-byte chunks, and anything from 1021 bytes up uses 1021.
            int size = 0;
            if (len_file == 0) {
                size = 0;
            } else if (len_file < 1021 && len_file > 0) {
                size = (int) len_file;
            } else {
                size = 1021;
            }

            int lidos = 0;
            // Packet body: a type byte, the 16-bit packet number low byte first, then the chunk.
            byte[] total = new byte[size + 3];
            byte[] buffer = new byte[size];
            boolean proximo = true;
            int lsb_count = 0;
            int msb_count = 0;

            int tentativas = 0;

            for (; count < pedacos;) {
                // A timeout or cancel leaves without adding the Retorno item; finish has then been
                // handled by the timer or by the code that set endup.
                if (timeover) {
                    endup = true;
                    return;
                }
                if (endup) {
                    return;
                }

                // proximo is true after a confirmed packet, so a new chunk is read; after a
                // failure it is false and the same total is sent again. convertPacket still runs
                // on each attempt, so a resend goes out with a new sequence number.
                if (proximo) {
                    tentativas = 0;
                    AppenderOut.debug("Antes de ler o arquivo", UploadFlow.class, comp, debug);
                    try {
                        lidos = file_up.read(buffer, 0, size);
                    } catch (IOException ex) {
                        // The upload stops here rather than send the previous packet's bytes again.
                        AppenderOut.error("Erro de leitura do arquivo: " + ex, UploadFlow.class, comp);
                        ans.setSucesso(false);
                        break;
                    }
                    if (lidos == -1) {
                        break;
                    }
                    if (count == 0) {
                        total[0] = 0;
                    }
                    // The last packet is marked 2 and the others 1; with pedacos 3, the packets
                    // with count 0, 1 and 2 get 1, 1 and 2.
                    if (count + 1 == pedacos) {
                        total[0] = 2;
                    } else {
                        total[0] = 1;
                    }
                    // Packet number, low byte first: the packet with count 300 carries 44 then 1,
                    // and after 65535 the number wraps to 0.
                    total[1] = (byte) lsb_count;
                    total[2] = (byte) msb_count;
                    if (++lsb_count == 256) {
                        lsb_count = 0;
                        msb_count++;
                    }
                    if (msb_count == 256) {
                        msb_count = 0;
                    }
                    // An empty file gives a zero-length buffer, so the packet carries only the
                    // three header bytes.
                    if (buffer.length > 0) {
                        for (int o = 3; o < total.length; o++) {
                            total[o] = buffer[o - 3];
                        }
                    }
                }
                // A false result from sendPacket counts as one failed attempt; ok is cleared
                // either way because sendPacket leaves it set after a success.
                if (sendLastPacAuto) {
                    proximo = sendPacket(convertPacket(total), count, pedacos);
                    if (proximo) {
                        count++;
                        tentativas = 0;
                        ok = false;
                    } else {
                        tentativas++;
                        ok = false;
                    }
                } else {
                    if (count + 1 < pedacos) {
                        proximo = sendPacket(convertPacket(total), count, pedacos);
                        if (proximo) {
                            count++;
                            tentativas = 0;
                            ok = false;
                        } else {
                            ok = false;
                            tentativas++;
                        }
                    } else {
                        // The last packet is kept instead of sent. count does not rise and proximo
                        // stays true, so the loop reads the file again, and a read returning -1
                        // ends the loop.
                        last_pac = total;
                        last_count = count;
                        last_pedacos = pedacos;
                    }
                }
                // tentativas counts consecutive failures of the same packet and is reset after
                // each success.
                if (tentativas > tries) {
                    AppenderOut.error("Excedeu o numero de tentativas!", UploadFlow.class, comp);
                    ans.setSucesso(false);
                    lockedup = false;
                    break;
                }
            }

            // The result text comes from bytes 11 to 14 of the last stored reply, which the
            // clearing steps never touch.
            BuffItem bf = new BuffItem();
            bf.setNome("Retorno");
            bf.setValor(testReturn());

            ans.addBuffItem(bf);

            // endup stops the reader thread loop.
            endup = true;

            inputBuffup[10] = inputBuffup[9] = inputBuffup[7] = inputBuffup[5] = inputBuffup[4] = inputBuffup[0] = 0;

            // Interrupting the timer makes it set finish, which lets getAnswer return.
            if (thr2up.isAlive()) {
                thr2up.interrupt();
            }
        }
    }

    /**
     * Sends the saved last packet with its stored header until sendPacket confirms it or
     * tentativas passes tries; a null last_pac ends the run at once with a failure.
     */
    private class UploadLastPacRun implements Runnable {

        public void run() {
            boolean proximo = false;
            int tentativas = 0;

            for (; !proximo;) {
                if (timeover) {
                    endup = true;
                    return;
                }
                if (endup) {
                    return;
                }

                if (last_pac == null) {
                    AppenderOut.error("Último pacote inválido", UploadFlow.class, comp);
                    ans.setSucesso(false);
                    lockedup = false;
                    break;
                }

                // convertPacket runs on each attempt, so every resend takes the next sequence
                // number.
                proximo = sendPacket(convertPacket(last_pac), last_count, last_pedacos);
                if (proximo) {
                    count++;
                    tentativas = 0;
                    ok = false;
                } else {
                    tentativas++;
                    ok = false;
                }

                if (tentativas > tries) {
                    AppenderOut.error("Excedeu o numero de tentativas!", UploadFlow.class, comp);
                    ans.setSucesso(false);
                    lockedup = false;
                    break;
                }
            }

            BuffItem bf = new BuffItem();
            bf.setNome("Retorno");
            bf.setValor(testReturn());

            ans.addBuffItem(bf);

            endup = true;

            inputBuffup[10] = inputBuffup[9] = inputBuffup[7] = inputBuffup[5] = inputBuffup[4] = inputBuffup[0] = 0;

            if (thr2up.isAlive()) {
                thr2up.interrupt();
            }
        }
    }

    /**
     * Wraps a packet body in a Bytes frame. The frame holds fixed leading bytes, the current seq
     * and two more fixed bytes, then the length and body through the Bytes BCD helpers, then a
     * checksum. seq advances on every call, so 255 is followed by 0.
     */
    private Bytes convertPacket(byte[] input) {
        Bytes by = new Bytes();
        by.setTitle("Upload Do SB");
        by.addByte(1);
        by.addByte(seq);
        seq++;
        if (seq == 256) {
            seq = 0;
        }
        by.addByte(255);
        by.addByte(1);
        by.lengthBCD(input.length);
        by.addBCD(input, input.length);
        by.chksum();
        return by;
    }

    /**
     * Writes one frame and reads the one-byte reply the reader stores at index 0. It returns true
     * only after a 6 reply followed by a status that getStatus confirms. A silent line or an
     * unknown first byte returns false so the caller retries. A 17 reply waits through
     * waitPrintIdle, and 17 and 21 both resend within this call.
     */
    private boolean sendPacket(Bytes by, int count, int pedacos) {
        int trys = 0;
        boolean wait = false;
        for (; !ok;) {
            if (timeover) {
                return false;
            }
            if (endup) {
                return false;
            }
            // Tells the reader that the reply to a packet is one byte long.
            this.tbr = 1;
            inputBuffup[10] = inputBuffup[9] = inputBuffup[7] = inputBuffup[5] = inputBuffup[4] = inputBuffup[0] = 0;
            if (ok) {
                break;
            }

            // Opens the reader only now, so bytes left over from earlier frames were dropped while
            // it was locked.
            lockedup = false;

            if (!wait) {
                if (timeover) {
                    return false;
                }
                if (endup) {
                    return false;
                }
                // getBytes must yield an int array here, as only the (int, int[]) overload takes
                // two arguments; values are clamped to 0..255 before writing.
                if (!writeSerial(by.getBytes().length, by.getBytes())) {
                    ans.setSucesso(false);
                    return false;
                }
            }

            if (ok) {
                break;
            }

            AppenderOut.info("Pacote " + (count + 1) + " enviado", UploadFlow.class, comp, info);

            wait = false;

            // The reader interrupts this sleep once it has stored a full frame, and interruptUp
            // does too. A sleep that runs out means no reply was completed within timeout_co.
            try {
                Thread.sleep(timeout_co);
            } catch (InterruptedException ex) {
                // ja is reset so the next frame starts at index 0.
                ja = 0;
                if (ok) {
                    break;
                }
                if (inputBuffup[0] == 6) {
                    AppenderOut.debug("Comando aceito", UploadFlow.class, comp, debug);
                    try {
                        Thread.sleep(time_between);
                    } catch (InterruptedException e) {
                        AppenderOut.error("não pode aparecer esse - " + e, UploadFlow.class, comp);
                    }
                    // Reopens the reader so the status reply can be stored.
                    lockedup = false;
                    if (!getStatus(count, pedacos, by)) {
                        ans.setSucesso(false);
                        return false;
                    }

                    ok = true;
                    break;
                } else if (inputBuffup[0] == 17) {
                    AppenderOut.debug("Impressora Ocupada no envio do comando...retransmitindo", UploadFlow.class, comp, debug);
                    // waitPrintIdle sets ok on success, which is why ok is cleared below before
                    // the loop repeats. If no idle reply comes, the whole upload ends.
                    if (!waitPrintIdle()) {
                        lockedup = false;
                        ans.setSucesso(false);
                        if (thr2up.isAlive()) {
                            thr2up.interrupt();
                        }
                        endup = true;
                        return false;
                    }
                    AppenderOut.debug("Impressora Liberada", UploadFlow.class, comp, debug);
                    wait = false;
                    lockedup = false;
                    // After a busy or invalid reply the loop falls through, sleeps time_wak and
                    // resends the same frame; trys limits these resends within one call.
                    trys++;
                    ok = false;
                } else if (inputBuffup[0] == 21) {
                    AppenderOut.debug("Comando inválido...retransmitindo", UploadFlow.class, comp, debug);
                    trys++;
                    lockedup = false;
                    wait = false;
                    ok = false;
                }
            }
            if (timeover) {
                return false;
            }
            if (endup) {
                return false;
            }

            // Also reached when the sleep ran out. No reply leaves index 0 at its cleared 0, and
            // any byte other than 6, 17 or 21 is discarded with reseta. Both cases return false
            // for the caller to count.
            if ((inputBuffup[0] != 6) && (inputBuffup[0] != 17) && (inputBuffup[0] != 21) && (inputBuffup[0] != 0)) {
                AppenderOut.debug("Limpando buffer...", UploadFlow.class, comp, debug);
                reseta = true;
                trys++;
                lockedup = false;
                return false;
            } else if (inputBuffup[0] == 0) {
                AppenderOut.debug("Sem resposta no envio do comando", UploadFlow.class, comp, debug);
                reseta = true;
                trys++;
                lockedup = false;
                return false;
            }
            // Running out of resends here sets timeover, so the caller and all other loops stop
            // instead of trying the packet again.
            if (trys > tries) {
                AppenderOut.error("Excedeu o numero de tentativas!", UploadFlow.class, comp);
                ans.setSucesso(false);
                endup = true;
                lockedup = false;
                timeover = true;
                if (thr2up.isAlive()) {
                    thr2up.interrupt();
                }
                return false;
            }

            if (ok) {
                break;
            }

            try {
                Thread.sleep(time_wak);
            } catch (InterruptedException e) {
            }
            if (ok) {
                break;
            }

            inputBuffup[10] = inputBuffup[9] = inputBuffup[7] = inputBuffup[5] = inputBuffup[4] = inputBuffup[0] = 0;
            reseta = true;

        }
        // Clears the reply bytes so the next packet starts from an empty frame.
        inputBuffup[10] = inputBuffup[9] = inputBuffup[7] = inputBuffup[5] = inputBuffup[4] = inputBuffup[0] = 0;

        return true;
    }

    /**
     * Sends the two-byte status request until a frame starting with 1 passes chksum, then decides
     * from byte 4. A 0 there, with bytes 2 and 3 matching the sent frame, means the packet was
     * taken and returns true. A byte 4 of 1 with a byte 5 of 1 returns false, so the packet is
     * sent again. Any other status ends the upload with the text from StatusReturn.
     */
    private boolean getStatus(int count, int pedacos, Bytes by) {
        if (!timeover) {
            ok = false;
            if (endup) {
                return false;
            }
            boolean success = false;
            int trys = 0;
            // status request
            byte[] status = {5, 0};
            for (; !ok;) {
                if (timeover) {
                    return false;
                }
                if (endup) {
                    return false;
                }
                // A status reply is at least 12 bytes; the reader grows this from the frame's
                // length bytes.
                tbr = 12;
                inputBuffup[10] = inputBuffup[9] = inputBuffup[7] = inputBuffup[5] = inputBuffup[4] = inputBuffup[0] = 0;
                if (ok) {
                    break;
                }

                ja = 0;
                lockedup = false;

                if (!writeSerial(status, 0, 2)) {
                    ans.setSucesso(false);
                    return false;
                }

                if (ok) {
                    break;
                }

                AppenderOut.debug("Verificar se o status foi respondido...", UploadFlow.class, comp, debug);

                try {
                    Thread.sleep(timeout_co);
                } catch (InterruptedException ex) {
                    if (ok) {
                        return success;
                    }
                    // A reply whose checksum fails is treated below as an incomplete one and asked
                    // for again.
                    if (inputBuffup[0] == 1 && chksum(inputBuffup)) {

                        if (inputBuffup[4] == 0) {
                            // Matching bytes 2 and 3 of the sent frame ties this status to the
                            // packet just sent; a mismatch ends the whole upload.
                            if ((inputBuffup[2] == by.getByte(2)) && (inputBuffup[3] == by.getByte(3))) {
                                ans.setSucesso(true);
                                ok = true;
                                success = true;
                                lockedup = false;
                                String testReturn = testReturn();
                                if (testReturn.contains("Erro")) {
                                    AppenderOut.error(testReturn, UploadFlow.class, comp);
                                } else {
                                    AppenderOut.debug(testReturn, UploadFlow.class, comp, debug);
                                }
                                return success;
                            } else {
                                ans.setSucesso(false);
                                ok = true;
                                success = false;
                                lockedup = false;
                                AppenderOut.error("Status recebido não corresponde ao comando enviado", UploadFlow.class, comp);
                                endup = true;
                                if (thr2up.isAlive()) {
                                    thr2up.interrupt();
                                }
                                return success;
                            }
                        } else if ((inputBuffup[4] == 1) && (inputBuffup[5] == 1)) {
                            AppenderOut.debug("Erro recebendo BCD...retransmitindo", UploadFlow.class, comp, debug);
                            trys++;
                            ok = true;
                            // ok ends this method's loop, but the false result makes sendPacket
                            // report failure, and UploadRun then sends the packet again.
                            lockedup = false;
                            return false;
                        } else {
                            StatusReturn sr = new StatusReturn();
                            ans.setSucesso(false);
                            ok = true;
                            success = false;
                            lockedup = false;
                            AppenderOut.error(sr.getStatus_r(inputBuffup[4], inputBuffup[5], inputBuffup[7]), UploadFlow.class, comp);
                            endup = true;
                            if (thr2up.isAlive()) {
                                thr2up.interrupt();
                            }
                            return success;
                        }
                    } else if (inputBuffup[0] == 17) {
                        AppenderOut.debug("Impressora Ocupada...retransmitindo", UploadFlow.class, comp, debug);
                        // With verifyPaper set, a busy reply that LibUtils.testPaperOut flags on
                        // byte 2 parks this thread until endPaperOut or interruptUp clears
                        // paperOut; the status request is then sent again.
                        if (LibUtils.testPaperOut(inputBuffup[2])) {
                            if (isVerifyPaper()) {
                                paperOut = true;
                                while (paperOut) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }
                        lockedup = false;
                        trys++;
                    }
                }

                if (timeover) {
                    return false;
                }
                if (endup) {
                    return false;
                }

                if ((inputBuffup[0] != 1) && (inputBuffup[0] != 17) && (inputBuffup[0] != 0)) {
                    AppenderOut.debug("Limpando buffer..., UploadFlow.class, comp", UploadFlow.class, comp, debug);
                    lockedup = false;
                    reseta = true;
                    trys++;
                } else if (inputBuffup[0] == 1) {
                    AppenderOut.debug("Impressora respondeu pacote incompleto", UploadFlow.class, comp, debug);
                    lockedup = false;
                    reseta = true;
                    trys++;
                } else if (inputBuffup[0] == 0) {
                    // A silent line ends the upload only when count equals pedacos; otherwise it
                    // counts as one more try.
                    if (count == pedacos) {
                        AppenderOut.debug("Sem status do ultimo pacote", UploadFlow.class, comp, debug);
                        lockedup = false;
                        success = false;
                        endup = true;
                        if (thr2up.isAlive()) {
                            thr2up.interrupt();
                        }
                        return false;
                    } else {
                        AppenderOut.debug("Sem resposta no envio do status", UploadFlow.class, comp, debug);
                        lockedup = false;
                        reseta = true;
                        trys++;
                    }
                }

                if (trys > tries) {
                    AppenderOut.error("Excedeu o numero de tentativas!", UploadFlow.class, comp);
                    lockedup = false;
                    success = false;
                    endup = true;
                    if (thr2up.isAlive()) {
                        thr2up.interrupt();
                    }
                    return false;
                }

                // Clearing the buffer and setting reseta make the next reply start at index 0.
                inputBuffup[10] = inputBuffup[9] = inputBuffup[7] = inputBuffup[5] = inputBuffup[4] = inputBuffup[0] = 0;
                reseta = true;

                try {
                    Thread.sleep(time_wak);
                } catch (InterruptedException e) {
                }
                if (ok) {
                    break;
                }
            }
            return success;
        }
        return false;
    }

    /**
     * Polls with the same status request until any frame starting with 1 arrives, without checking
     * its checksum or content. Each busy reply adds 1 to trys, and each silent, partial or unknown
     * reply adds 3. With tries 5, two silent rounds (6) give up, but five busy replies do not.
     */
    private boolean waitPrintIdle() {
        byte[] status = {5, 0};
        if (!timeover) {
            ok = false;
            if (endup) {
                return false;
            }
            boolean success = false;
            int trys = 0;
            for (; !ok;) {
                if (timeover) {
                    return false;
                }
                if (endup) {
                    return false;
                }
                tbr = 12;
                inputBuffup[10] = inputBuffup[9] = inputBuffup[7] = inputBuffup[5] = inputBuffup[4] = inputBuffup[0] = 0;
                if (ok) {
                    break;
                }

                ja = 0;
                lockedup = false;

                if (!writeSerial(status, 0, 2)) {
                    return false;
                }

                if (ok) {
                    break;
                }

                AppenderOut.debug("Aguarda impressora estar livre para processar comando...", UploadFlow.class, comp, debug);

                try {
                    Thread.sleep(timeout_co);
                } catch (InterruptedException ex) {
                    if (ok) {
                        return success;
                    }
                    if (inputBuffup[0] == 1) {
                        ok = true;
                        lockedup = false;
                        success = true;
                        return success;
                    } else if (inputBuffup[0] == 17) {
                        AppenderOut.debug("Impressora Ocupada...retransmitindo", UploadFlow.class, comp, debug);
                        trys++;
                        lockedup = false;
                    }
                }

                if (timeover) {
                    return false;
                }
                if (endup) {
                    return false;
                }

                if ((inputBuffup[0] != 1) && (inputBuffup[0] != 17) && (inputBuffup[0] != 0)) {
                    trys = trys + 3;
                    AppenderOut.debug("Limpando buffer...", UploadFlow.class, comp, debug);
                    reseta = true;
                    lockedup = false;
                } else if (inputBuffup[0] == 1) {
                    trys = trys + 3;
                    AppenderOut.debug("Impressora respondeu pacote incompleto", UploadFlow.class, comp, debug);
                    reseta = true;
                    lockedup = false;
                } else if (inputBuffup[0] == 0) {
                    trys = trys + 3;
                    AppenderOut.debug("Impressora não responde...retransmitindo", UploadFlow.class, comp, debug);
                    reseta = true;
                    lockedup = false;
                }

                if (trys > tries) {
                    AppenderOut.error("Excedeu o numero de tentativas!", UploadFlow.class, comp);
                    success = false;
                    lockedup = false;
                    return success;
                }

                if (ok) {
                    break;
                }

                try {
                    Thread.sleep(time_wak);
                } catch (InterruptedException e) {
                }
                if (ok) {
                    break;
                }
            }
            return success;
        }
        return false;
    }

    /**
     * Maps the four bytes at indices 11 to 14 of the stored frame to a status text. Failure texts
     * start with Erro, which getStatus uses to choose the error log, and any unmatched pattern
     * also gives an Erro text.
     */
    private String testReturn() {
        String ret = "";
        if ((inputBuffup[11] == 79) && (inputBuffup[12] == 75) && (inputBuffup[13] == 79) && (inputBuffup[14] == 75)) {
            ret = "Terminou upload";
        } else if ((inputBuffup[11] == 70) && (inputBuffup[12] == 79) && (inputBuffup[13] == 82) && (inputBuffup[14] == 65)) {
            ret = "Erro! Sequencia fora de ordem";
        } else if ((inputBuffup[11] == 87) && (inputBuffup[12] == 65) && (inputBuffup[13] == 75) && (inputBuffup[14] == 65)) {
            ret = "Em upload...";
        } else if ((inputBuffup[11] == 66) && (inputBuffup[12] == 85) && (inputBuffup[13] == 70) && (inputBuffup[14] == 70)) {
            ret = "Erro! Buffer cheio...";
        } else if ((inputBuffup[11] == 70) && (inputBuffup[12] == 65) && (inputBuffup[13] == 73) && (inputBuffup[14] == 76)) {
            ret = "Erro! Atualização de Versão Não Autorizada!";
        } else {
            ret = "Erro! Resposta inexistente no upload";
        }
        return ret;
    }

    /**
     * Makes up to three write attempts, logging each failure, and returns false only when all
     * three throw.
     */
    public boolean writeSerial(byte buffer) {
        boolean success = false;
        try {
            outputStream.write(buffer);
            success = true;
        } catch (Exception e) {
            AppenderOut.error("Erro de escrita na serial: (1x)" + e, UploadFlow.class, comp);
            try {
                outputStream.write(buffer);
                success = true;
            } catch (Exception ex) {
                AppenderOut.error("Erro de escrita na serial: (2x)" + ex, UploadFlow.class, comp);
                try {
                    outputStream.write(buffer);
                    success = true;
                } catch (Exception exe) {
                    AppenderOut.error("Erro de escrita na serial: (3x)" + exe, UploadFlow.class, comp);
                    success = false;
                }
            }

        }
        return success;
    }

    public boolean writeSerial(byte[] buffer, int offset, int size) {
        boolean success = false;
        try {
            outputStream.write(buffer, offset, size);
            success = true;
        } catch (Exception e) {
            AppenderOut.error("Erro de escrita na serial: (1x)" + e, UploadFlow.class, comp);
            try {
                outputStream.write(buffer, offset, size);
                success = true;
            } catch (Exception ex) {
                AppenderOut.error("Erro de escrita na serial: (2x)" + ex, UploadFlow.class, comp);
                try {
                    outputStream.write(buffer, offset, size);
                    success = true;
                } catch (Exception exe) {
                    AppenderOut.error("Erro de escrita na serial: (3x)" + exe, UploadFlow.class, comp);
                    success = false;
                }
            }

        }
        return success;
    }

    /**
     * Converts the first numBytes values with changeToByte into an array as long as message, so
     * positions past numBytes stay 0 and are still written. Like the other overloads, it tries the
     * write up to three times.
     */
    public boolean writeSerial(int numBytes, int[] message) {

        if (debug) {
            LibUtils.showBytes(message, UploadFlow.class, comp, debug);
        }

        boolean success = false;
        byte ff[] = new byte[message.length];
        for (int i = 0; i < (numBytes); i++) {
            ff[i] = changeToByte(message[i]);
        }
        try {
            outputStream.write(ff);
            success = true;
        } catch (Exception e) {
            AppenderOut.error("Erro de escrita na serial: (1x)" + e, UploadFlow.class, comp);
            try {
                outputStream.write(ff);
                success = true;
            } catch (Exception ex) {
                AppenderOut.error("Erro de escrita na serial: (2x)" + ex, UploadFlow.class, comp);
                try {
                    outputStream.write(ff);
                    success = true;
                } catch (Exception exe) {
                    AppenderOut.error("Erro de escrita na serial: (3x)" + exe, UploadFlow.class, comp);
                    success = false;
                }
            }

        }
        return success;
    }

    /**
     * Clamps to 0..255 before narrowing: 300 becomes 255 (byte -1) and -5 becomes 0.
     */
    private byte changeToByte(int num) {
        int temp = num;
        if (temp > 255) {
            temp = 255;
        }
        if (temp < 0) {
            temp = 0;
        }
        byte number = (byte) (temp & 0xff);
        return number;
    }

    /**
     * Reader thread. It reads chunks of up to 8000 bytes and, while lockedup is false, stores each
     * byte at inputBuffup[ja], using the first byte of a frame to set the expected length tbr.
     * When a frame is complete it locks, writes the 256 end marker and interrupts the sender.
     */
    private class SerialReader implements Runnable {

        InputStream in;

        public SerialReader(InputStream in) {
            this.in = in;
        }

        public void run() {
            byte[] buffer = new byte[8000];
            int len = -1;
            int temp = 0;
            StringBuilder sb = new StringBuilder();
            try {
                // Runs until endup is set or getAnswer clears thrup; both are checked again only
                // after a read returns.
                while (!endup && (thrup != null)) {
                    if ((len = this.in.read(buffer)) > -1) {
                        if (thrup != null) {
                            for (int i = 0; i < len; i++) {
                                temp = buffer[i];
                                // Java bytes are signed, so -1 becomes 255 here.
                                if (temp < 0) {
                                    temp = temp + 256;
                                }
                                // Bytes received while lockedup is true are read and discarded.
                                if (!lockedup) {
                                    if (reseta) {
                                        ja = 0;
                                        reseta = false;
                                    }
                                    inputBuffup[ja] = temp;
                                    // Without a component, the bytes of each chunk are logged as
                                    // one line: the first ten, plus the last one when the chunk
                                    // has more than six. With a component, each byte is logged as
                                    // it arrives.
                                    if (comp == null) {
                                        if (i == 0) {
                                            sb = new StringBuilder();
                                            if (temp < 16) {
                                                sb.append("<0" + Integer.toHexString(temp) + " ");
                                            } else {
                                                sb.append("<" + Integer.toHexString(temp) + " ");
                                            }

                                        } else if (i < 10) {
                                            if (temp < 16) {
                                                sb.append("<0" + Integer.toHexString(temp) + " ");
                                            } else {
                                                sb.append("<" + Integer.toHexString(temp) + " ");
                                            }
                                        }
                                        if ((i + 1) == len) {
                                            if (len > 6) {
                                                if (temp < 16) {
                                                    sb.append("<0" + Integer.toHexString(temp) + " ");
                                                } else {
                                                    sb.append("<" + Integer.toHexString(temp) + " ");
                                                }
                                            }
                                            AppenderOut.debug(sb.toString(), UploadFlow.class, comp, debug);
                                            AppenderOut.debug("Recebi - " + Integer.toString(len) + " bytes", UploadFlow.class, comp, debug);

                                        }
                                    } else {
                                        if (temp < 16) {
                                            AppenderOut.debugNoNewLine("<0" + Integer.toHexString(temp) + " ", UploadFlow.class, comp, debug);
                                        } else {
                                            AppenderOut.debugNoNewLine("<" + Integer.toHexString(temp) + " ", UploadFlow.class, comp, debug);
                                        }
                                    }

                                    // The first byte fixes the frame length: 6 gives one byte, 17
                                    // and 21 six, 22 two, and 1 at least twelve. This test runs on
                                    // every byte, so for a frame starting with 1 tbr is only
                                    // raised, which keeps the length added at index 10.
                                    if (inputBuffup[0] == 6) {
                                        tbr = 1;
                                    } else if ((inputBuffup[0] == 17) || (inputBuffup[0] == 21)) {
                                        tbr = 6;
                                    } else if (inputBuffup[0] == 22) {
                                        tbr = 2;
                                    } else if (inputBuffup[0] == 1) {
                                        if (tbr < 12) {
                                            tbr = 12;
                                        }
                                    } else if (inputBuffup[0] != 1) {
                                        // Any other first byte is line noise: it is dropped and
                                        // the next byte is stored at index 0 again.
                                        tbr = 0;
                                        ja = 0;
                                        continue;
                                    }
                                    // Once index 10 is stored, bytes 9 and 10 add a length, low
                                    // byte first: tbr 12 with bytes 4 and 0 becomes 16. The cap of
                                    // 8217 keeps room for the end marker.
                                    if (ja == 10) {
                                        tbr = tbr + inputBuffup[9];
                                        tbr = tbr + (inputBuffup[10] * 256);
                                        if (tbr > inputBuffup.length - 1) {
                                            tbr = inputBuffup.length - 1;
                                        }
                                    }

                                    ja++;
                                    // The frame ends when ja reaches tbr. With tbr 16 the bytes go
                                    // to indices 0 to 15 and the marker to 16; with tbr 1 a single
                                    // byte is stored and the marker goes to index 1.
                                    if ((ja + 1) > tbr) {
                                        if (inputBuffup[0] != 0) {
                                            // Locking keeps later bytes from overwriting the frame
                                            // until the sender opens the reader again.
                                            lockedup = true;
                                            AppenderOut.debug("", UploadFlow.class, comp, debug);
                                            // 256 marks the end of the received frame
                                            inputBuffup[ja] = 256;
                                            ja = 0;
                                            AppenderOut.debug("Caiu na recepção pronta", UploadFlow.class, comp, debug);
                                            if (thrup != null) {
                                                thrup.interrupt();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    try {
                        // Pauses 50 ms after each read; an interrupt here is ignored.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException e) {
                AppenderOut.error("Erro de leitura da serial " + e.toString(), UploadFlow.class, comp);
            }
        }
    }

    /**
     * Adds bb[1] through the byte before the last one ahead of the 256 marker, mod 256, and
     * compares the sum with that last byte, so byte 0 is left out. For 1, 10, 20, 30 followed by
     * 256, it sums 10 + 20 = 30, which matches 30. It depends on the end marker the reader writes.
     */
    public final boolean chksum(int bb[]) {
        int i = 1;
        int chk = 0;
        while (bb[i + 1] != 256) {
            chk = (chk + bb[i]) % 256;
            i++;
        }

        if (chk == bb[i]) {
            AppenderOut.debug("Checksum confere - Rec " + Integer.toHexString(chk) + " - Calc " + Integer.toHexString(bb[i]), UploadFlow.class, comp, debug);
            return true;
        } else {
            AppenderOut.error("Checksum não confere - Rec " + Integer.toHexString(chk) + " - Calc " + Integer.toHexString(bb[i]), UploadFlow.class, comp);
            return false;
        }
    }
}
