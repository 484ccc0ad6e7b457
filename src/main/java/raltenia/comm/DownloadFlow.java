/*
 * Runs one request-and-reply exchange over an input and output stream pair: it sends a command
 * packet, waits for an acknowledgement, polls for status, then pulls a chain of data packets and
 * writes their payloads to a RandomAccessFile. Construction starts three threads: a timeout thread
 * (DownloadWait), a reader (SerialReader) that builds replies in inputBuffdwn, and a sender
 * (DownloadRun) that drives getStatus, waitPrintIdle and download. The reader interrupts the
 * sleeping sender whenever a full reply is stored, so each wait for a reply is a Thread.sleep
 * whose InterruptedException means data arrived. The flags ok, enddwn, timeover, lockeddwn and
 * reseta, the write index ja and the expected length tbr are shared by these threads. A caller
 * then blocks in getAnswer until the timeout thread signals finishObject.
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
import raltenia.protocol.Command;
import raltenia.utils.AppenderOut;
import raltenia.utils.LibUtils;

public class DownloadFlow {

    /**
     * Number of bytes the reply being assembled should hold; the sender seeds it before each
     * request (1 for an acknowledgement, 12 for a status packet) and the reader adjusts it from
     * the first byte and from the length field.
     */
    private volatile int tbr = 0;
    /**
     * Set by the sender to make the reader drop any partial reply and store the next byte at index
     * 0 again; the reader clears it once it has done so.
     */
    private volatile boolean reseta;
    /**
     * Sender thread; startTimer creates it but init starts it, and the reader interrupts it to
     * report a complete reply.
     */
    private Thread thrdwn;
    /**
     * Timeout thread; interrupting it before its sleep ends is how the sender or interruptDown
     * signals that the exchange is over.
     */
    private Thread thr2dwn;
    /**
     * Reply buffer filled by the reader. For a 0x01 packet the indexes hold: 0 type, 1 sequence, 2
     * and 3 command and extension, 4 category, 5 to 8 return bytes, 9 and 10 payload length low
     * and high, the payload from 11, one checksum byte, then 0x100 as end marker, a value no
     * stored byte can take since bytes are kept as 0 to 255.
     */
    private int inputBuffdwn[] = new int[8218];
    private OutputStream outputStream;
    private InputStream inputStream;
    private Command co;
    private Answer ans;
    /**
     * Loop-exit flag shared by the sender loop, getStatus, waitPrintIdle and the timeout thread;
     * each of those methods clears it on entry, so a callee that succeeds leaves it set and the
     * caller must reset it to keep looping.
     */
    private volatile boolean ok;
    /**
     * Set only by the timeout thread when the full timeout elapses; every loop checks it and
     * returns.
     */
    private volatile boolean timeover;
    /**
     * Guarded by finishObject; getAnswer waits until the timeout thread sets it.
     */
    private boolean finish;
    /**
     * Stop flag for all three threads; the sender sets it when it ends, interruptDown sets it to
     * abort, and the reader loop exits once it is true.
     */
    private volatile boolean enddwn;
    private Thread readerdwn;
    /**
     * Next index the reader writes in inputBuffdwn.
     */
    private volatile int ja = 0;
    private RandomAccessFile file;
    /**
     * Monitor for the finish handshake between the timeout thread and getAnswer.
     */
    private Object finishObject;
    private int tries;
    private int time_wak;
    private int timeout_co;
    /**
     * While true the reader discards every incoming byte, so a completed reply stays as it is
     * until the sender has examined it and clears the flag before its next request.
     */
    private volatile boolean lockeddwn;
    private Component comp;
    private boolean info;
    private boolean debug;
    /**
     * Packet count reported by getCount; it starts at 1 and rises after each non-final data
     * packet, so after a download of three packets it reads 3.
     */
    private int pac_tot;
    /**
     * Pause in milliseconds after each read in the reader thread.
     */
    private long sleep;

    /**
     * Stores the streams, command, output file, retry limit (tries), pause between rounds
     * (time_wak) and reply wait (timeout_co), then starts all threads through init. timeout_down
     * caps the whole exchange in milliseconds and sleep is the reader's pause; a null comp makes
     * the reader log each read as one line rather than byte by byte.
     */
    public DownloadFlow(InputStream in, OutputStream out, Command co,
            RandomAccessFile file, int tries, int time_wak, int timeout_co,
            Component comp, boolean info, boolean debug, int timeout_down,
            long sleep) {
        this.outputStream = out;
        this.inputStream = in;
        this.co = co;
        this.file = file;
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.comp = comp;
        this.info = info;
        this.debug = debug;
        this.sleep = sleep;
        init(timeout_down);
    }

    /**
     * Same as the other constructor with logging off, a one-hour overall timeout (3600 * 1000 ms)
     * and a 10 ms reader pause.
     */
    public DownloadFlow(InputStream in, OutputStream out, Command co,
            RandomAccessFile file, int tries, int time_wak, int timeout_co) {
        this.outputStream = out;
        this.inputStream = in;
        this.co = co;
        this.file = file;
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.info = false;
        this.debug = false;
        int timeout_down = 3600 * 1000;
        this.sleep = 10;
        init(timeout_down);
    }

    /**
     * Resets the shared state, creates one named BuffItem per command return in the Answer, then
     * starts the threads in a fixed order: startTimer must run first because the reader returns at
     * once if thrdwn is still null, and inicialize starts the reader and waits 100 ms before the
     * sender starts, so the reader is running before the command goes out.
     */
    private void init(int timeout_down) {

        pac_tot = 1;

        // The reader ignores input until the sender unlocks it just before writing the command.
        lockeddwn = true;

        reseta = false;
        ok = false;
        timeover = false;
        finish = false;

        enddwn = false;
        finishObject = new Object();

        tbr = 0;
        ja = 0;
        ans = new Answer();

        for (int i = 0; i < co.getAllRtn().size(); i++) {
            BuffItem bi = new BuffItem();
            bi.setNome(co.getReturn(i).getTitulo());
            ans.addBuffItem(bi);
        }
        startTimer(timeout_down);

        inicialize();
        this.thrdwn.start();
    }

    /**
     * Creates the sender thread without starting it and starts the timeout thread; it always
     * returns true.
     */
    public boolean startTimer(int timeout) {
        thrdwn = new Thread(new DownloadRun());
        thrdwn.setName("Down");
        thr2dwn = new Thread(new DownloadWait(timeout));
        thr2dwn.setName("TimeoutDown");
        thr2dwn.start();
        return true;
    }

    /**
     * Blocks until the timeout thread sets finish, which happens when its sleep is interrupted by
     * the sender or by interruptDown, or when the timeout runs out; interrupts of the calling
     * thread are ignored. It then spins until both threads have ended, stops the reader and
     * returns the Answer, whose success flag carries the outcome.
     */
    public Answer getAnswer() {
        synchronized (finishObject) {
            while (!finish) {
                try {
                    finishObject.wait();
                } // esperando ser gritado
                catch (InterruptedException ex) {
                }
            }
        }
        // Spins without sleeping; after a timeout the sender only ends when it reaches its next
        // timeover check.
        while (thrdwn.isAlive()) {
        }
        while (thr2dwn.isAlive()) {
        }

        // The reader also returns once it finds thrdwn null.
        enddwn = true;
        thrdwn = null;
        thr2dwn = null;
        readerdwn = null;
        return ans;
    }

    /**
     * Aborts from another thread: marks the answer failed, sets enddwn so every loop returns at
     * its next check, and interrupts the timeout thread so getAnswer is released.
     */
    public void interruptDown() {
        this.ans.setSucesso(false);
        enddwn = true;
        if (thr2dwn.isAlive()) {
            thr2dwn.interrupt();
        }
    }

    /**
     * Replaces the retry limit, delays and log switches that the sender's loops read each time
     * they use them.
     */
    public void setValues(int tries, int time_wak, int timeout_co, boolean info, boolean debug) {
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.info = info;
        this.debug = debug;
    }

    public int getCount() {
        return this.pac_tot;
    }

    /**
     * Watchdog for the whole exchange. Either outcome sets finish and notifies getAnswer: an
     * interrupt means the sender ended or was aborted, while a full sleep sets timeover and ok so
     * every loop stops.
     */
    private class DownloadWait implements Runnable {

        private int timeout;

        public DownloadWait(int timeout) {
            this.timeout = timeout;
        }

        public void run() {
            boolean foi = false;
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ed) {
                AppenderOut.debug("Terminou antes do tempo máximo de " + Integer.toString(timeout / 1000) + "s",
                        DownloadFlow.class, comp, debug);
                // foi records that the sleep was cut short, so the timeout branch below is
                // skipped.
                foi = true;
                synchronized (finishObject) {
                    finish = true;
                    finishObject.notify(); /// grita que terminou
                }
            }
            if (!foi) {
                AppenderOut.debug("Excedeu o tempo máximo de " + Integer.toString(timeout / 1000) + "s",
                        DownloadFlow.class, comp, debug);
                ok = true;
                timeover = true;
                synchronized (finishObject) {
                    finish = true;
                    finishObject.notify(); /// grita que terminou
                }
            }
        }
    }

    /**
     * Sender loop: builds the command packet, sends it and waits timeout_co for the reader's
     * interrupt. A 0x06 acknowledgement hands over to getStatus, 0x11 (busy) waits through
     * waitPrintIdle and resends, 0x15 resends. Counted failures raise trys and more than tries of
     * them end with a failed answer; on completion or failure it sets enddwn and interrupts the
     * timeout thread so getAnswer wakes.
     */
    private class DownloadRun implements Runnable {

        public void run() {
            if (!timeover) {
                ok = false;
                if (enddwn) {
                    return;
                }
                int trys = 0;

                Bytes by = new Bytes();
                String bufferTemp = "";
                by.setTitle(co.getTitulo());
                by.addByte(0x01);
                by.addByte(co.getSeq());
                by.addByte(Integer.parseInt(co.getCmd()));
                by.addByte(Integer.parseInt(co.getExt()));
                // Parameter values are joined, each followed by "|": values 12 and AB give
                // "12|AB|"; with no parameters the string stays empty.
                if (co.getAllPrm() != null) {
                    for (int i = 0; co.getAllPrm().size() > i; i++) {
                        bufferTemp = bufferTemp + co.getAllPrm().get(i).getValor() + "|";

                    }
                }
                by.lengthBCD(bufferTemp);

                by.addBCD(bufferTemp);
                by.chksum();
                // Once the command is acknowledged, wait stays true so the packet is not resent;
                // busy and reject replies clear it to force a resend.
                boolean wait = false;//wait para confirmacao
                ok = false;
                lockeddwn = false;
                while (!ok) {
                    if (timeover || enddwn) {
                        return;
                    }
                    // A bare acknowledgement is one byte, so the reader completes a reply after
                    // one byte unless the first byte asks for more. Clearing indexes 0, 7, 9 and
                    // 10 removes the previous reply's type, sequence and length so stale values
                    // are not read as the new answer.
                    tbr = 1;
                    inputBuffdwn[10] = 0;
                    inputBuffdwn[9] = 0;
                    inputBuffdwn[7] = 0;
                    inputBuffdwn[0] = 0;
                    if (ok) {
                        break;
                    }

                    if (!wait) {
                        if (timeover || enddwn) {
                            return;
                        }
                        // Sends the whole packet; if all three write attempts fail, the exchange
                        // ends with a failed answer.
                        if (!writeSerial(by.getBytes().length, by.getBytes())) {
                            ans.setSucesso(false);
                            if (thr2dwn.isAlive()) {
                                thr2dwn.interrupt();
                            }
                            enddwn = true;
                            return;
                        }

                        AppenderOut.debug("Comando enviado", DownloadFlow.class, comp, debug);
                    }

                    if (ok) {
                        break;
                    }

                    // This sleep is the reply wait: the reader interrupts this thread once a
                    // complete reply is stored, so the catch block handles replies and a full
                    // sleep means none arrived in time.
                    try {
                        Thread.sleep(timeout_co);
                    } catch (InterruptedException ex) {
                        // Restarts the reader at index 0 for the next reply.
                        ja = 0;
                        if (ok) {
                            break;
                        }

                        if (inputBuffdwn[0] == 0x06) {
                            AppenderOut.info("Comando aceito", DownloadFlow.class, comp, info);
                            lockeddwn = false;
                            ok = true;
                            wait = true;

                            try {
                                // getStatus polls the status and runs the download; a false result
                                // ends with a failed answer, while an IOException from writing the
                                // file marks the answer failed but still leaves through the normal
                                // end below.
                                if (!getStatus(co)) {
                                    ans.setSucesso(false);
                                    if (thr2dwn.isAlive()) {
                                        thr2dwn.interrupt();
                                    }
                                    enddwn = true;
                                    return;
                                }
                            } catch (IOException e) {
                                // The file could not be written, so the download is incomplete.
                                AppenderOut.error(e.toString(), DownloadFlow.class, comp);
                                ans.setSucesso(false);
                            }
                            // Set again because the IOException path can leave ok false.
                            ok = true;
                            break;

                        } else if (inputBuffdwn[0] == 0x11) {
                            AppenderOut.debug("Impressora Ocupada...retransmitindo", DownloadFlow.class, comp, debug);
                            // waitPrintIdle polls status until the device answers with a 0x01
                            // packet; after that the command is resent and the round counted.
                            if (!waitPrintIdle()) {
                                lockeddwn = false;
                                ans.setSucesso(false);
                                if (thr2dwn.isAlive()) {
                                    thr2dwn.interrupt();
                                }
                                enddwn = true;
                                return;
                            }
                            AppenderOut.debug("Impressora Liberada", DownloadFlow.class, comp, debug);
                            // Clearing wait resends the command next round; ok is cleared because
                            // waitPrintIdle leaves it set on success and the loop would otherwise
                            // end.
                            wait = false;
                            ok = false;
                            lockeddwn = false;
                            trys++;
                        } else if (inputBuffdwn[0] == 0x15) {
                            AppenderOut.debug("Comando inválido...retransmitindo", DownloadFlow.class, comp, debug);
                            trys++;
                            lockeddwn = false;
                            wait = false;
                            ok = false;
                        }

                    }

                    if (timeover || enddwn) {
                        return;
                    }
                    // Reached after a full sleep or a reply that did not end the loop. Any unknown
                    // first byte only resets the reader without counting a try; an empty buffer
                    // means no reply and counts one. 0x11 and 0x15 were already counted in the
                    // catch and match neither branch.
                    if ((inputBuffdwn[0] != 0x06) && (inputBuffdwn[0] != 0x11) && (inputBuffdwn[0] != 0x15) && (inputBuffdwn[0] != 0x00)) {
                        AppenderOut.info("Limpando buffer...", DownloadFlow.class, comp, info);
                        reseta = true;
                        lockeddwn = false;
                        wait = false;
                        ok = false;
                    } else if (inputBuffdwn[0] == 0x00) {
                        AppenderOut.info("Impressora não responde", DownloadFlow.class, comp, info);
                        reseta = true;
                        trys++;
                        lockeddwn = false;
                        wait = false;
                        ok = false;
                    }

                    // With tries = 3 the fourth counted failure ends the exchange.
                    if (trys > tries) {
                        lockeddwn = false;

                        wait = true;
                        ok = true;

                        AppenderOut.info("Excedeu o numero de tentativas!", DownloadFlow.class, comp, info);
                        ans.setSucesso(false);
                        if (thr2dwn.isAlive()) {
                            thr2dwn.interrupt();
                        }
                        enddwn = true;
                        return;

                    }


                    if (ok) {
                        break;
                    }

                    try {
                        Thread.sleep(time_wak);
                    } catch (InterruptedException ex) {
                    }
                    if (ok) {
                        break;
                    }
                }

                // Normal end: stops the reader and clears the buffer, then interrupts the timeout
                // thread so it sets finish for getAnswer.
                enddwn = true;

                inputBuffdwn[10] = 0;
                inputBuffdwn[9] = 0;
                inputBuffdwn[7] = 0;
                inputBuffdwn[0] = 0;

                if (thr2dwn.isAlive()) {
                    thr2dwn.interrupt();
                }
            }
        }
    }

    /**
     * Sends a two-byte status request {5, 0} and waits for a 0x01 status packet. A valid one whose
     * bytes at indexes 2 and 3 match the sent command and extension fills the Answer with
     * sequence, category and the return bytes at 5 to 8; category 0 also stores index 7 via setSpr
     * and runs download, whose result decides the return value. Checksum errors, busy replies,
     * silence and unknown bytes each count a try; more than tries of them return false. An
     * IOException from the file write passes up to DownloadRun.
     */
    private boolean getStatus(Command co) throws IOException {
        if (!timeover) {
            ok = false;
            if (enddwn) {
                return false;
            }
            boolean success = false;
            int trys = 0;

            byte[] status = new byte[2];
            status[0] = 5;
            // true when the last status answer failed the checksum
            boolean checksum = false;
            //fazer um get status e a partir do status recebido responder ou fazer o download

            while (!ok) {
                if (timeover || enddwn) {
                    return false;
                }
                checksum = false;
                // A status reply is at least 12 bytes; the reader adds the length field to this
                // once index 10 arrives.
                tbr = 12;
                inputBuffdwn[10] = 0;
                inputBuffdwn[9] = 0;
                inputBuffdwn[7] = 0;
                inputBuffdwn[0] = 0;
                if (ok) {
                    break;
                }
                ja = 0;
                lockeddwn = false;
                if (!writeSerial(status, 0, 2)) {
                    return false;
                }
                if (ok) {
                    break;
                }

                AppenderOut.debug("Verificar se o status foi respondido...", DownloadFlow.class, comp, debug);

                try {
                    Thread.sleep(timeout_co);
                } catch (InterruptedException ex) {
                    if (ok) {
                        break;
                    }
                    if (inputBuffdwn[0] == 0x01) {
                        // A status for another command marks the answer failed but leaves the loop
                        // with success true, so DownloadRun ends through its normal path rather
                        // than its failure path.
                        if (!(inputBuffdwn[2]==Integer.parseInt(co.getCmd()) && inputBuffdwn[3]==Integer.parseInt(co.getExt()))) {
                            AppenderOut.error("Status recebido não corresponde ao comando enviado", DownloadFlow.class, comp);
                            ans.setSucesso(false);
                            ok = true;
                            success = true;
                            lockeddwn = false;
                            break;
                        } else if (chksum(inputBuffdwn)) {
                            AppenderOut.debug("Checksum ok", DownloadFlow.class, comp, debug);
                            ans.setSucesso(true);
                            ans.setSeq(inputBuffdwn[1]);
                            ans.setCat(inputBuffdwn[4]);
                            ans.setRet(inputBuffdwn[5], inputBuffdwn[6], inputBuffdwn[7], inputBuffdwn[8]);
                            // Category 0 means the command was accepted and the first data packet
                            // is already in the buffer; download writes that one before polling
                            // for more.
                            if (inputBuffdwn[4] == 0) {
                                ans.setSpr(inputBuffdwn[7]);
                                AppenderOut.info("Comando aceito, iniciando download...", DownloadFlow.class, comp, info);
                                if (download()) {
                                    ok = true;
                                    success = true;
                                    AppenderOut.info("Sucesso", DownloadFlow.class, comp, info);
                                    lockeddwn = false;
                                    break;
                                } else {
                                    AppenderOut.error("Erro no download", DownloadFlow.class, comp);
                                    ans.setSucesso(false);
                                    lockeddwn = false;
                                    return false;
                                }
                            } else {
                                
                                AppenderOut.error("Erro no download", DownloadFlow.class, comp);
                                ans.setSucesso(false);
                                lockeddwn = false;
                                return false;

                            }
                        } else {
                            // checksum marks this round as a checksum failure so the check after
                            // the catch neither counts it again nor reports it as an incomplete
                            // packet.
                            checksum = true;
                            AppenderOut.debug("Checksum inválido...retransmitindo", DownloadFlow.class, comp, debug);
                            trys++;
                            lockeddwn = false;
                        }
                    } else if (inputBuffdwn[0] == 0x11) {
                        AppenderOut.debug("Impressora Ocupada...retransmitindo", DownloadFlow.class, comp, debug);
                        trys++;
                        lockeddwn = false;
                    }
                }
                if (timeover || enddwn) {
                    return false;
                }
                // A 0x01 first byte without a checksum failure here means the reader began a
                // packet but never completed it; an empty buffer means no reply; any other byte
                // forces a reset. A 0x11 reply was counted inside the catch and matches no inner
                // branch.
                if ((inputBuffdwn[0] == 0x01) || (inputBuffdwn[0] == 0x11)
                        || (inputBuffdwn[0] == 0x00)) {
                    if ((inputBuffdwn[0] == 0x01) && !checksum) {
                        trys++;
                        AppenderOut.debug("Impressora respondeu pacote incompleto", DownloadFlow.class, comp, debug);
                        reseta = true;
                        lockeddwn = false;
                    } else if (inputBuffdwn[0] == 0x00) {
                        AppenderOut.debug("Impressora não responde...retransmitindo", DownloadFlow.class, comp, debug);
                        trys++;
                        reseta = true;
                        lockeddwn = false;
                    }
                } else {
                    trys++;
                    AppenderOut.debug("Limpando buffer...", DownloadFlow.class, comp, debug);
                    reseta = true;
                    lockeddwn = false;
                }

                if (trys > tries) {
                    AppenderOut.info("Excedeu o numero de tentativas!", DownloadFlow.class, comp, info);
                    success = false;
                    lockeddwn = false;
                    return success;
                }

                if (ok) {
                    break;
                }

                try {
                    Thread.sleep(time_wak);
                } catch (InterruptedException ex) {
                }
                if (ok) {
                    break;
                }
            }
            trys = 0;
            return success;
        }
        return false;
    }

    /**
     * Polls status with {5, 0} until the device sends a complete reply starting with 0x01, which
     * returns true; its content and checksum are not examined. Busy replies, incomplete 0x01
     * packets, silence and unknown bytes each count a try, and more than tries of them, a write
     * failure, a timeout or enddwn return false.
     */
    private boolean waitPrintIdle() {
        byte[] status = new byte[2];
        status[0] = 5;
        if (!timeover) {
            ok = false;
            if (enddwn) {
                return false;
            }
            boolean success = false;
            int trys = 0;
            while (!ok) {
                if (timeover || enddwn) {
                    return false;
                }
                tbr = 12;
                inputBuffdwn[10] = 0;
                inputBuffdwn[9] = 0;
                inputBuffdwn[7] = 0;
                inputBuffdwn[0] = 0;
                if (ok) {
                    break;
                }
                ja = 0;
                lockeddwn = false;
                if (!writeSerial(status, 0, 2)) {
                    return false;
                }
                if (ok) {
                    break;
                }

                AppenderOut.debug("Aguarda impressora estar livre para processar comando...", DownloadFlow.class, comp, debug);

                try {
                    Thread.sleep(timeout_co);
                } catch (InterruptedException ex) {
                    // Here ok can only have been set by the timeout thread, and success is still
                    // false.
                    if (ok) {
                        return success;
                    }
                    if (inputBuffdwn[0] == 0x01) {
                        ok = true;
                        lockeddwn = false;
                        success = true;
                        return success;
                    } else if (inputBuffdwn[0] == 0x11) {
                        AppenderOut.debug("Impressora Ocupada...retransmitindo", DownloadFlow.class, comp, debug);
                        trys++;
                        lockeddwn = false;
                    }
                }
                if (timeover || enddwn) {
                    return false;
                }
                // After a full sleep a 0x01 first byte means the packet was never completed; 0x11
                // was already counted in the catch and falls through every branch.
                if ((inputBuffdwn[0] != 0x01) && (inputBuffdwn[0] != 0x11)
                        && (inputBuffdwn[0] != 0x00)) {
                    trys++;
                    AppenderOut.debug("Limpando buffer...", DownloadFlow.class, comp, debug);
                    reseta = true;
                    lockeddwn = false;
                } else if (inputBuffdwn[0] == 0x01) {
                    trys++;
                    AppenderOut.debug("Impressora respondeu pacote incompleto", DownloadFlow.class, comp, debug);
                    reseta = true;
                    lockeddwn = false;
                } else if (inputBuffdwn[0] == 0x00) {
                    trys++;
                    AppenderOut.debug("Impressora não responde...retransmitindo", DownloadFlow.class, comp, debug);
                    reseta = true;
                    lockeddwn = false;
                }

                if (trys > tries) {
                    AppenderOut.info("Excedeu o numero de tentativas!", DownloadFlow.class, comp, info);
                    success = false;
                    lockeddwn = false;
                    return success;
                }


                if (ok) {
                    break;
                }

                try {
                    Thread.sleep(time_wak);
                } catch (InterruptedException ex) {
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
     * Writes the payload of each data packet to the file in order. The first packet is the status
     * reply already in the buffer; for each later one it sends {5, n}, n being the next sequence
     * number, and accepts only a reply with a valid checksum, category 0 and index 7 equal to n.
     * An odd byte at index 5 marks the last packet and returns true; a non-zero category, a bad
     * length, timeout, enddwn or more than tries failed polls return false, and a file write error
     * throws.
     */
    private boolean download() throws IOException {
        int len = 0;
        int pac = 0;
        byte[] status = new byte[2];
        status[0] = 5;
        boolean first = true;
        int tentativas = 0;
        boolean receive = false;
        boolean checksum = false;
        int status_out = 0;
        inputBuffdwn[0] = 0;
        while (!timeover && !enddwn) {
            tentativas = 0;
            if (!first) {
                // receive is never set true inside this loop; it is left only by the break on an
                // accepted reply or by a return.
                while (!receive) {
                    if (timeover || enddwn) {
                        return false;
                    }
                    checksum = false;
                    tbr = 12;
                    inputBuffdwn[10] = 0;
                    inputBuffdwn[9] = 0;
                    inputBuffdwn[7] = 0;
                    inputBuffdwn[0] = 0;
                    lockeddwn = false;

                    if (!writeSerial(status, 0, 2)) {
                        return false;
                    }

                    // Converts the signed byte to 0 to 255 for the log: (byte) 200 is -56 and
                    // prints as c8.
                    status_out = status[1];
                    if (status_out < 0) {
                        status_out = 256 + status_out;
                    }
                    AppenderOut.info("Enviei SPR " + Integer.toHexString(status_out), DownloadFlow.class, comp, info);

                    try {
                        Thread.sleep(timeout_co);
                    } catch (InterruptedException ex) {
                        if (inputBuffdwn[0] == 0x01) {
                            if (chksum(inputBuffdwn)) {
                                receive = false;
                                AppenderOut.debug("Respondeu o status", DownloadFlow.class, comp, debug);
                                AppenderOut.info("Recebi SPR " + Integer.toHexString(inputBuffdwn[7]), DownloadFlow.class, comp, info);
                                // Both sides are compared as bytes so sequence numbers above 127
                                // still match: for n = 200, status[1] and (byte) 200 are both -56.
                                if (status[1] == (byte) inputBuffdwn[7]) {
                                    if (inputBuffdwn[4] == 0x00) {
                                        AppenderOut.debug("Comando aceito...continuando download...", DownloadFlow.class, comp, debug);
                                        lockeddwn = false;
                                        break;
                                    } else {
                                        AppenderOut.error("Download interrompido!", DownloadFlow.class, comp);

                                        lockeddwn = false;
                                        return false;
                                    }
                                } else {
                                    AppenderOut.error("Aviso - Recebido pacote diferente do esperado", DownloadFlow.class, comp);
                                    tentativas++;
                                    AppenderOut.info("Numero de tentativas: " + tentativas, DownloadFlow.class, comp, info);
                                    receive = false;
                                }
                            } else {
                                checksum = true;
                                AppenderOut.info("Checksum inválido...retransmitindo", DownloadFlow.class, comp, info);
                                tentativas++;
                                receive = false;
                            }
                            lockeddwn = false;
                        } else if (inputBuffdwn[0] == 0x11) {
                            //Impressora Ocupada
                            AppenderOut.debug("Impressora ocupada...retransmitindo", DownloadFlow.class, comp, debug);
                            tentativas++;
                            AppenderOut.debug("Numero de tentativas: " + tentativas, DownloadFlow.class, comp, debug);
                            receive = false;
                            lockeddwn = false;
                        }
                    }

                    // For replies that are retried, the reader stays locked while the result is
                    // checked and during the pause; the next round unlocks it before sending.
                    lockeddwn = true;
                    AppenderOut.debug("Locked InputStream!", DownloadFlow.class, comp, debug);

                    if (timeover || enddwn) {
                        return false;
                    }
                    if (inputBuffdwn[0] == 0x00) {
                        AppenderOut.debug("Impressora não responde...retransmitindo", DownloadFlow.class, comp, debug);
                        tentativas++;
                        reseta = true;
                        receive = false;
                    } else if ((inputBuffdwn[0] == 0x01) && !checksum) {
                        AppenderOut.debug("Impressora respondeu pacote incompleto", DownloadFlow.class, comp, debug);
                        inputBuffdwn[10] = 0;
                        inputBuffdwn[9] = 0;
                        inputBuffdwn[7] = 0;
                        inputBuffdwn[0] = 0;
                        reseta = true;
                        tentativas++;
                        receive = false;
                    } else if ((inputBuffdwn[0] != 0x00) &&
                            (inputBuffdwn[0] != 0x01) &&
                            (inputBuffdwn[0] != 0x11)) {
                        AppenderOut.debug("Impressora respondeu dados inválidos", DownloadFlow.class, comp, debug);
                        inputBuffdwn[10] = 0;
                        inputBuffdwn[9] = 0;
                        inputBuffdwn[7] = 0;
                        inputBuffdwn[0] = 0;
                        reseta = true;
                        receive = false;
                        tentativas++;
                    }
                    if (tentativas > tries) {
                        AppenderOut.info("Excedeu o numero de tentativas!", DownloadFlow.class, comp, info);

                        inputBuffdwn[10] = 0;
                        inputBuffdwn[9] = 0;
                        inputBuffdwn[7] = 0;
                        inputBuffdwn[0] = 0;
                        lockeddwn = false;
                        return false;
                    }

                    try {
                        Thread.sleep(time_wak);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // Payload length is index 9 plus 256 times index 10: 0x20 and 0x01 give 32 + 256 = 288
            // bytes at indexes 11 to 298.
            len =  inputBuffdwn[9];
            if (inputBuffdwn[10] > 0) {
                len = len + (inputBuffdwn[10] * 256);
            }
            // Rejects payloads that would run past the 8218-entry buffer, that is any length above
            // 8207.
            if (len + 11 > inputBuffdwn.length) {
                AppenderOut.error("Tamanho de pacote inválido", DownloadFlow.class, comp);
                lockeddwn = false;
                return false;
            }
            byte input[] = new byte[len];

            for (int d = 11; d < (len+11); d++) {
                input[d - 11] = (byte) inputBuffdwn[d];
            }
            file.write(input, 0, len);

            // An odd return byte at index 5 flags the final packet.
            if (inputBuffdwn[5] % 2 != 0) {
                AppenderOut.info("Último pacote recebido com sucesso - Pacote " + pac_tot, DownloadFlow.class, comp, info);
                receive = true;
                return true;
            } else {
                AppenderOut.info("Pacote " + pac_tot + " recebido com sucesso", DownloadFlow.class, comp, info);
                pac++;
                pac_tot++;
                // Sequence numbers wrap from 255 back to 0.
                if (pac == 256) {
                    pac = 0;
                }
                // status[1] carries the sequence number the next poll asks for, and first = false
                // makes the next pass poll before copying.
                status[1] = (byte) pac;
                first = false;
                inputBuffdwn[10] = 0;
                inputBuffdwn[9] = 0;
                inputBuffdwn[7] = 0;
                inputBuffdwn[0] = 0;
                tentativas = 0;
            }
            if (inputBuffdwn[5] % 2 != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one byte with up to three attempts; each failure is logged and false is returned only
     * if all three throw.
     */
    public boolean writeSerial(byte buffer) {
        boolean success = false;
        try {
            outputStream.write(buffer);
            success = true;
        } catch (Exception e) {
            AppenderOut.error("Erro de escrita na serial: (1x)" + e, DownloadFlow.class, comp);
            try {
                outputStream.write(buffer);
                success = true;
            } catch (Exception e1) {
                AppenderOut.error("Erro de escrita na serial: (2x)" + e1, DownloadFlow.class, comp);
                try {
                    outputStream.write(buffer);
                    success = true;
                } catch (Exception e2) {
                    AppenderOut.error("Erro de escrita na serial: (3x)" + e2, DownloadFlow.class, comp);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Same three-attempt write for a slice of a byte array.
     */
    public boolean writeSerial(byte[] buffer, int offset, int size) {
        boolean success = false;
        try {
            outputStream.write(buffer, offset, size);
            success = true;
        } catch (Exception e) {
            AppenderOut.error("Erro de escrita na serial: (1x)" + e, DownloadFlow.class, comp);
            try {
                outputStream.write(buffer, offset, size);
                success = true;
            } catch (Exception e1) {
                AppenderOut.error("Erro de escrita na serial: (2x)" + e1, DownloadFlow.class, comp);
                try {
                    outputStream.write(buffer, offset, size);
                    success = true;
                } catch (Exception e2) {
                    AppenderOut.error("Erro de escrita na serial: (3x)" + e2, DownloadFlow.class, comp);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Logs the values with LibUtils.showBytes, converts the first numBytes of them with
     * changeToByte and writes the whole array with three attempts; entries from numBytes up to
     * message.length stay 0.
     */
    public boolean writeSerial(int numBytes, int[] message) {
        LibUtils.showBytes(message, DownloadFlow.class, comp, debug);
        boolean success = false;

        byte[] ff = new byte[message.length];
        for (int i = 0; i < numBytes; i++) {
            ff[i] = changeToByte(message[i]);
        }

        try {
            outputStream.write(ff);
            success = true;
        } catch (Exception e) {
            AppenderOut.error("Erro de escrita na serial: (1x)" + e, DownloadFlow.class, comp);
            try {
                outputStream.write(ff);
                success = true;
            } catch (Exception e1) {
                AppenderOut.error("Erro de escrita na serial: (2x)" + e1, DownloadFlow.class, comp);
                try {
                    outputStream.write(ff);
                    success = true;
                } catch (Exception e2) {
                    AppenderOut.error("Erro de escrita na serial: (3x)" + e2, DownloadFlow.class, comp);
                    success = false;
                }
            }
        }
        return success;

    }

    /**
     * Clamps to 0 to 255 before narrowing: 300 becomes 0xff, -5 becomes 0, and 200 keeps its bit
     * pattern as (byte) -56.
     */
    private byte changeToByte(int num) {
        int temp = num;
        if (temp > 255) {
            temp = 0xff;
        }
        if (temp < 0) {
            temp = 0x00;
        }
        byte number = (byte) (temp & 0xff);
        return number;

    }

    /**
     * Starts the reader thread and pauses 100 ms; init calls it after startTimer so thrdwn already
     * exists when the reader first checks it.
     */
    public void inicialize() {
        readerdwn = new Thread(new SerialReader(this.inputStream));
        readerdwn.setName("ReaderDown");
        enddwn = false;
        AppenderOut.debug("Start reader", DownloadFlow.class, comp, debug);
        readerdwn.start();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Reader thread: reads chunks of up to 8000 bytes, stores each byte unsigned in inputBuffdwn
     * while unlocked, and decides from the first byte how long the reply is. When the expected
     * count is reached it locks itself, writes the 0x100 marker after the last byte, resets the
     * index and interrupts the sender. It runs until enddwn is set or thrdwn is null, pausing
     * sleep ms after each read; read errors are logged and reading continues.
     */
    private class SerialReader implements Runnable {

        InputStream in;

        public SerialReader(InputStream in) {
            this.in = in;
        }

        public void run() {
            byte[] buffer = new byte[8000];
            int len = -1;
            StringBuilder sb = new StringBuilder();
            while (!enddwn) {
                if (thrdwn == null) {
                    return;
                }
                try {
                    len = this.in.read(buffer);
                    if (len > -1) {
                        if (thrdwn != null) {
                            for (int i = 0; i < len; i++) {
                                // Java bytes are signed, so -1 becomes 255.
                                int temp = buffer[i];
                                if (temp < 0) {
                                    temp = 256 + temp;
                                }
                                if (!lockeddwn) {
                                    // A reset requested by the sender drops any partial reply
                                    // before this byte is stored.
                                    if (reseta) {
                                        ja = 0;
                                        reseta = false;
                                    }
                                    inputBuffdwn[ja] = temp;

                                    // Without a component the first ten bytes of each read, plus
                                    // the last one when the read is longer than six bytes, are
                                    // gathered into one log line; with a component every byte is
                                    // logged as it comes.
                                    if (comp == null) {
                                        if (i == 0) {
                                            sb = new StringBuilder();
                                            if (temp < 0x10) {
                                                sb.append("<0" + Integer.toHexString(temp) + " ");
                                            } else {
                                                sb.append("<" + Integer.toHexString(temp) + " ");
                                            }
                                        } else if (i < 10) {
                                            if (temp < 0x10) {
                                                sb.append("<0" + Integer.toHexString(temp) + " ");
                                            } else {
                                                sb.append("<" + Integer.toHexString(temp) + " ");
                                            }
                                        }
                                        if (i + 1 == len) {
                                            if (len > 6) {
                                                if (temp < 0x10) {
                                                    sb.append("<0" + Integer.toHexString(temp) + " ");
                                                } else {
                                                    sb.append("<" + Integer.toHexString(temp) + " ");
                                                }
                                            }
                                            AppenderOut.debug(sb.toString(), DownloadFlow.class, comp, debug);
                                            AppenderOut.debug("Recebi - " + Integer.toString(len) + " bytes", DownloadFlow.class, comp, debug);
                                        }
                                    } else {
                                        if (temp < 0x10) {
                                            AppenderOut.debugNoNewLine("<0" + Integer.toHexString(temp) + " ", DownloadFlow.class, comp, debug);
                                        } else {
                                            AppenderOut.debugNoNewLine("<" + Integer.toHexString(temp) + " ", DownloadFlow.class, comp, debug);
                                        }
                                    }
                                    // Expected length by first byte: 0x06 is one byte, 0x11 and
                                    // 0x15 six, 0x16 two, and 0x01 at least twelve (eleven header
                                    // bytes plus the checksum) before its length field is added.
                                    if (inputBuffdwn[0] == 0x06) {
                                        tbr = 1;
                                    } else if ((inputBuffdwn[0] == 0x11) || (inputBuffdwn[0] == 0x15)) {
                                        tbr = 6;
                                    } else {
                                        if (inputBuffdwn[0] == 0x16) {
                                            tbr = 2;
                                        } else {
                                            if (inputBuffdwn[0] == 0x01) {
                                                if (tbr < 12) {
                                                    tbr = 12;
                                                }
                                            } else if (inputBuffdwn[0] != 0x01) {
                                                // Any other first byte is line noise: it is
                                                // dropped and the next byte is stored at index 0
                                                // again.
                                                tbr = 0;
                                                ja = 0;
                                                continue;
                                            }
                                        }
                                    }
                                    // Once index 10 is stored the length field is complete: a
                                    // length of 288 makes tbr 12 + 288 = 300, indexes 0 to 299. A
                                    // total that would not fit the buffer drops the packet and
                                    // restarts at index 0.
                                    if (ja == 10) {
                                        tbr = tbr + inputBuffdwn[9];
                                        tbr = tbr + (inputBuffdwn[10] * 256);
                                        if (tbr >= inputBuffdwn.length) {
                                            AppenderOut.debug("Tamanho de pacote inválido", DownloadFlow.class, comp, debug);
                                            inputBuffdwn[0] = 0;
                                            ja = 0;
                                            continue;
                                        }
                                    }
                                    ja++;
                                    // After storing index ja - 1, ja bytes are held. For 0x06 tbr
                                    // is 1, so one byte completes the reply and the marker goes to
                                    // index 1; in the 300-byte example the marker lands at index
                                    // 300.
                                    if ((ja + 1 > tbr) && (inputBuffdwn[0] != 0x00)) {
                                        lockeddwn = true;
                                        AppenderOut.debug("", DownloadFlow.class, comp, debug);
                                        // end-of-packet marker used by chksum()
                                        inputBuffdwn[ja] = 0x100;
                                        ja = 0;
                                        AppenderOut.debug("Caiu na recepção pronta", DownloadFlow.class, comp, debug);
                                        if (thrdwn != null) {
                                            thrdwn.interrupt();
                                        }

                                    }

                                }

                            }
                        }
                    }
                    // Pauses after every read, whether or not data came.
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                    }
                } catch (IOException e) {
                    AppenderOut.error("Erro de leitura da serial " + e.toString(), DownloadFlow.class, comp);
                }
            }
        }
    }

    /**
     * Sums indexes 1 up to the byte before the last one modulo 256 and compares the result with
     * that last byte, found as the entry just before the 0x100 marker the reader wrote. For 0xF0
     * and 0x20 at indexes 1 and 2, then 0x10 and the marker, (0xF0 + 0x20) % 256 = 0x10, so it
     * returns true.
     */
    public final boolean chksum(int buf[]) {
        int chk = 0;
        int i = 1;
        while (buf[i + 1] != 0x100) {
            chk = (chk + buf[i]) % 256;
            i++;
        }
        if (chk == buf[i]) {
            return true;
        }
        return false;
    }
}
