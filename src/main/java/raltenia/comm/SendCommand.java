/*
 * Sends one command to a serial printer and collects its reply, using three threads that share the
 * fields below. The constructor builds an Answer with one item per expected return. It then starts
 * a timeout thread, a reader thread that assembles incoming bytes into inputBuff, and a sender
 * thread that writes the framed command and waits. The reader interrupts the sender each time a
 * complete reply is stored, and the sender branches on that reply's first byte; after an
 * acknowledgement (6) it polls with two-byte status requests through getStatus, which splits
 * '|'-separated data into the Answer, possibly over several packets. A busy reply (17) leads to
 * waitPrintIdle, and a paper-out condition blocks until endPaperOut or interruptComm clears
 * paperOut. getAnswer returns only after the timeout thread has ended, either because the sender
 * interrupted it or because the overall limit ran out.
 */
package raltenia.comm;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import raltenia.protocol.Answer;
import raltenia.protocol.BuffItem;
import raltenia.protocol.Bytes;
import raltenia.protocol.Command;
import raltenia.protocol.StatusReturn;
import raltenia.utils.AppenderOut;
import raltenia.utils.LibUtils;

/**
 * Each instance carries out the single command given to its constructor, whose threads start from
 * the constructor itself, so a caller only needs getAnswer afterwards.
 */
public class SendCommand {

    /**
     * Number of bytes the reader expects for the current reply; the reader sets it from the first
     * byte received and, for status packets, adds the data length, so the 1 and 12 written by the
     * sender side are only starting values.
     */
    private volatile int tbr = 0;
    /**
     * Set by the sender loops after a missing or unexpected reply; the reader then stores its next
     * byte at index 0 again and clears the flag.
     */
    private volatile boolean reseta;
    /**
     * Sender thread running CommRun; the reader interrupts it to signal a finished reply, and the
     * reader loop stops once this is null.
     */
    private Thread thrin;
    /**
     * Timeout thread running CommWait; interrupting it is how a finished or failed exchange lets
     * getAnswer return.
     */
    private Thread thr2;
    /**
     * Reply buffer written by the reader and read by the sender side; after a complete reply, the
     * index just past its last byte holds 0x100, which no received byte can equal, so it marks the
     * end.
     */
    private int[] inputBuff = new int[8218];
    private OutputStream outputStream;
    private InputStream inputStream;
    private Command co;
    /**
     * Result object filled by the sender side and handed out by getAnswer.
     */
    private Answer ans;
    /**
     * Loop-exit flag shared by CommRun, getStatus, handleNoPaper and waitPrintIdle, and set by
     * CommWait at timeout; since nested calls set it too, a caller's loop can end as a side effect
     * of a call it made.
     */
    private volatile boolean ok;
    /**
     * Set only by CommWait when the full limit elapses; every loop checks it and returns.
     */
    private volatile boolean timeover;
    /**
     * Written only inside synchronized(finishObject) by CommWait and read there by getAnswer.
     */
    private boolean finish;
    /**
     * Stops the sender loops and the reader loop; set on normal completion, on failure, by
     * interruptComm and by getAnswer.
     */
    private volatile boolean end;
    private Thread reader;
    /**
     * Next write index into inputBuff, advanced by the reader and set back to 0 by the reader
     * itself, by getStatus and waitPrintIdle before each request, and whenever reseta is seen.
     */
    private volatile int ja = 0; // var seek ou stepper
    /**
     * Monitor for the finish handshake between CommWait and getAnswer.
     */
    private Object finishObject;
    /**
     * Limit on counted failures; CommRun and handleNoPaper count one per failed round, while
     * getStatus and waitPrintIdle count three for silence or an unusable reply.
     */
    private int tries;
    /**
     * Pause in ms between retry rounds.
     */
    private int time_wak;
    /**
     * Longest wait in ms for the reader's interrupt after each write.
     */
    private int timeout_co;
    /**
     * Pause in ms after an acknowledgement before the first status request; 0 or less skips it.
     */
    private int time_between;
    /**
     * While true the reader drops incoming bytes; the reader sets it when a reply is complete, and
     * the sender side clears it just before expecting the next reply, so later bytes cannot
     * overwrite a reply that is still being examined.
     */
    private volatile boolean locked;
    /**
     * Passed to every log call; whether it is null also decides how the reader formats received
     * bytes and whether category 0 status messages are logged.
     */
    private Component comp;
    private boolean info, debug;
    /**
     * Raised while getStatus or handleNoPaper waits; those loops poll it every 100 ms and go on
     * once endPaperOut, interruptComm or the timeout clears it.
     */
    private volatile boolean paperOut = false;
    /**
     * Guards the leftover-text flush in getStatus.
     */
    private boolean done = false;
    /**
     * Time the command was last written by CommRun; getStatus logs the time elapsed since it and
     * then moves it forward to each status reply.
     */
    private long timestamp = 0;

    /**
     * The exchange starts at once through init, so the values given here are in force from the
     * first write.
     */
    public SendCommand(InputStream in, OutputStream out, Command co, int tries,
            int time_wak, int timeout_co, int time_between, Component comp, boolean info, boolean debug) {
        this.comp = comp;
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.time_between = time_between;
        this.co = co;
        outputStream = out;
        inputStream = in;
        this.info = info;
        this.debug = debug;
        init();
    }

    /**
     * Defaults: 30 tries, 500 ms between retry rounds, 2000 ms wait for each reply and no pause
     * after an acknowledgement. comp stays null, so the reader logs each read chunk as one hex
     * line instead of byte by byte.
     */
    public SendCommand(InputStream in, OutputStream out, Command co) {
        tries = 30;
        time_wak = 500;
        timeout_co = 2000;
        time_between = 0;
        this.co = co;
        outputStream = out;
        inputStream = in;
        info = false;
        debug = false;
        init();
    }

    /**
     * Resets the shared flags and prepares the Answer, then starts the timeout thread, the reader
     * and, last, the sender; the sender starts only after inicialize has started the reader and
     * paused 100 ms.
     */
    private void init() {
        locked = true;
        reseta = false;
        ok = false;
        timeover = false;
        finish = false;
        finishObject = new Object();
        end = false;
        tbr = 0;
        ja = 0;
        ans = new Answer();

        /*
		 * Atribuindo valores de retorno ao objeto Answer
         */
        ans.setBrs(co.getBrs());

        // Overall limit for the whole exchange: 300000 ms is 5 minutes, after which CommWait marks
        // timeover.
        int timeout = 300000; // 60000 é o equivalente a 1 min.


        // One empty BuffItem per return declared by the command, named and formatted from it;
        // getStatus fills them by index in reply order and adds unnamed items when the reply holds
        // more fields than this.
        for (int i = 0; i < co.getAllRtn().size(); i++) {

            BuffItem bi = new BuffItem();
            bi.setNome(co.getReturn(i).getTitulo());
            bi.setFormato(co.getReturn(i).getFormato());
            ans.addBuffItem(bi);
        }

        /*
		 * Prepara o thread de envio do comando e inicia o thread que
		 * executa o timeout do comando a ser enviado
         */
        startTimer(timeout);

        /*
		 * Instancia e inicia o thread que tratará de receber os dados da impressora
         */
        inicialize();

        thrin.start();
    }

    /**
     * The constructor has already started the threads when this can be called, so the new values
     * do not apply to steps already taken.
     */
    public void setValues(int tries, int time_wak, int timeout_co, int time_between, boolean info, boolean debug) {

        this.time_between = time_between;
        this.tries = tries;
        this.time_wak = time_wak;
        this.timeout_co = timeout_co;
        this.info = info;
        this.debug = debug;
    }

    /**
     * Creates the sender thread without starting it and starts the timeout thread with the given
     * limit in ms; init starts the sender later, after the reader. The result is always true.
     */
    public boolean startTimer(int timeout) {

        /*
		 * Instancia o thread que tratará de enviar o comando à impressora.
         */
        thrin = new Thread(new CommRun());
        thrin.setName("Flow");

        /*
		 * Instancia e inicia o thread que controla o timeout do comando.
         */
        thr2 = new Thread(new CommWait(timeout));
        thr2.setName("Timeout");
        thr2.start();

        return true;
    }

    /**
     * Blocks until CommWait sets finish, which happens only when thr2 is interrupted or its sleep
     * runs out; the loop re-checks finish after each wakeup and ignores interrupts of the calling
     * thread. It then spins until both worker threads have ended, and only after that returns the
     * Answer.
     */
    public Answer getAnswer() {
        synchronized (finishObject) {
            while (finish == false) {
                try {
                    finishObject.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
        while (thrin.isAlive()) {
        }
        while (thr2.isAlive()) {
        }
        // Setting end and clearing thrin are both exit conditions of the reader loop, so the
        // reader stops after its current read.
        end = true;
        thrin = null;
        thr2 = null;
        reader = null;
        return ans;
    }

    /**
     * Aborts from another thread: end makes every loop return at its next check, clearing paperOut
     * releases a paper-out wait, interrupting thrin cuts its current sleep short, and interrupting
     * thr2 makes CommWait set finish, so getAnswer returns with success false.
     */
    public void interruptComm() {
        end = true;
        paperOut = false;
        thrin.interrupt();
        ans.setSucesso(false);
        if (thr2.isAlive()) {
            thr2.interrupt();
        }
    }

    /**
     * True while the sender is blocked waiting for paper; the wait lasts until endPaperOut or
     * interruptComm is called, or the overall limit runs out.
     */
    public boolean isPaperOut() {
        return paperOut;
    }

    /**
     * Releases the 100 ms polling loops in getStatus and handleNoPaper; handleNoPaper then sends
     * the command again.
     */
    public void endPaperOut() {
        this.paperOut = false;
    }

    /*
     * classe interna utilizada como monitor para controle de timeout.
     */
    private class CommWait implements Runnable {

        private int timeout;

        public CommWait(int timeout) {
            this.timeout = timeout;
        }

        /**
         * Sleeps for the whole limit. An interrupt means the exchange ended first, so only finish
         * is signalled. A full sleep clears paperOut and sets ok and timeover so every waiting
         * loop exits, and then signals finish.
         */
        @Override
        public void run() {

            boolean foi = false;
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ed) {
                AppenderOut.debug("Terminou antes do tempo m\u00e1ximo de "
                        + Integer.toString(timeout / 1000) + "s",
                        SendCommand.class, comp, debug);
                // foi keeps the timeout branch below from also running after an interrupt.
                foi = true;
                synchronized (finishObject) {
                    finish = true;
                    finishObject.notify();
                }
            }
            if (!foi) {
                AppenderOut.debug("Excedeu o tempo m\u00e1ximo de "
                        + Integer.toString(timeout / 1000) + "s",
                        SendCommand.class, comp, debug);
                // A loop waiting on paperOut does not check timeover, so it is released here.
                endPaperOut();
                ok = true;
                timeover = true;
                synchronized (finishObject) {
                    finish = true;
                    finishObject.notify();
                }
            }
        }
    }

    /*
	 * Método para preparar o comando a ser enviado à impressora respeitando o
	 * protocolo de comunicação
     */
    private Bytes convertCommand() {

        // The frame is start byte 1, sequence, CMD, EXT, the length and content of the data, and a
        // checksum last. CMD and EXT are held as decimal text and parsed, so non-numeric text
        // throws NumberFormatException.
        String bufferTemp = "";

        /*
		 * Primeiro instanciamos o objeto Bytes...
         */
        Bytes by = new Bytes();

		/*
		 * Atribui um título (opcional) para relembrar o tipo de comando
         */
        by.setTitle(co.getTitulo());

		/*
		 * Atribui o byte inicial do pacote
         */
        by.addByte(1);

		/*
		 * Sequência
         */
		by.addByte(co.getSeq());

		/*
		 * CMD
         */
        by.addByte(Integer.parseInt(co.getCmd()));

		/*
		 * EXT
         */
        by.addByte(Integer.parseInt(co.getExt()));

		/*
		 * Preparando o buffer de dados a ser enviado para o objeto Bytes.
         */
        if (co.getAllPrm() != null) {
            // Each parameter value is followed by '|', the last one included: values A and B give
            // "A|B|", and with no parameters the data stays empty.
            for (int i = 0; co.getAllPrm().size() > i; i++) {
                bufferTemp += co.getAllPrm().get(i).getValor() + "|";
            }
        }

        by.lengthBCD(bufferTemp);
		/*
		 * Atribuir os dados no formato zerado (zeros e uns) com adição de 0x30
		 * para de deixar o valor do byte no intervalo 0-9 ou A-F
         */
        by.addBCD(bufferTemp);

		/*
		 * Atribuir o CheckSum...
         */
        by.chksum();

        return by;
    }

    /**
     * Builds the same frame as convertCommand, but the data is the command's raw bytes and the
     * length comes from the array, so no '|' separators are added.
     */
    private Bytes convertRawCommand() {

        /*
		 * Primeiro instanciamos o objeto Bytes...
         */
        Bytes by = new Bytes();

		/*
		 * Atribui um título (opcional) para relembrar o tipo de comando
         */
        by.setTitle(co.getTitulo());

		/*
		 * Atribui o byte inicial do pacote
         */
        by.addByte(1);

		/*
		 * Sequência
         */
		by.addByte(co.getSeq());

		/*
		 * CMD
         */
        by.addByte(Integer.parseInt(co.getCmd()));

		/*
		 * EXT
         */
        by.addByte(Integer.parseInt(co.getExt()));

		/*
		 * Preparando o buffer de dados a ser enviado para o objeto Bytes.
         */
        byte[] temp_raw = co.getRawParameter();

        by.lengthBCD(temp_raw.length);
		/*
		 * Atribuir os dados no formato zerado (zeros e uns) com adição de 0x30
		 * para de deixar o valor do byte no intervalo 0-9 ou A-F
         */
        by.addBCD(temp_raw, temp_raw.length);

		/*
		 * Atribuir o CheckSum...
         */
        by.chksum();

        return by;
    }

    /**
     * Sender loop: writes the framed command, sleeps up to timeout_co waiting for the reader's
     * interrupt, and acts on the first reply byte: 6 accepts the command and moves to getStatus,
     * 17 goes to waitPrintIdle, and 21 counts a try. Silence or an unknown first byte also counts
     * a try and makes the reader start over; more than tries counted attempts ends the exchange
     * with success false.
     */
    private class CommRun implements Runnable {

        @Override
        public void run() {

            // Counts failed rounds, one per round here.
            int trys = 0;
            if (!timeover) {
                ok = false;
                if (end) {
                    return;
                }
                trys = 0;
                int[] send_bytes;
                if (co.isRawType()) {
                    send_bytes = convertRawCommand().getBytes();
                } else {
                    send_bytes = convertCommand().getBytes();
                }
                // wait is never set to true, so the command is written on every pass.
                boolean wait = false;
                // Opens the reader for the first reply.
                locked = false;
                while (!ok) {
                    if (timeover || end) {
                        return;
                    }
                    // Resets the expected length and the bytes the branches below test, so a reply
                    // left from an earlier round is not taken for a new one.
                    tbr = 1;
                    inputBuff[0] = inputBuff[7] = inputBuff[9] = inputBuff[10] = 0;
                    if (ok) {
                        break;
                    }
                    if (!wait) {
                        if (timeover || end) {
                            return;
                        }
                        // Start time of this attempt; getStatus logs the time from here to the
                        // status reply.
                        timestamp = System.currentTimeMillis();
                        AppenderOut.debug("Timestamp inicial: " + Long.toString(timestamp), SendCommand.class, comp, debug);
                        AppenderOut.debug("Data inicial: " + LibUtils.convertMiliSecToDate(timestamp), SendCommand.class, comp, debug);
                        // If all three write attempts fail, the exchange ends; thr2 is interrupted
                        // so that getAnswer can return.
                        if (!writeSerial(send_bytes.length, send_bytes)) {
                            ans.setSucesso(false);
                            if (thr2.isAlive()) {
                                thr2.interrupt();
                            }
                            end = true;
                            return;
                        }
                    }
                    AppenderOut.info("Comando enviado - " + co.getTitulo()
                            + " CMD = " + co.getCmd() + " EXT = " + co.getExt(),
                            SendCommand.class, comp, info);

                    wait = false;

                    // The reader interrupts this thread once a full reply is stored; an interrupt
                    // that arrives before the sleep starts makes it throw at once, so that reply
                    // is still seen. A full sleep means no reply completed in time.
                    try {
                        Thread.sleep(timeout_co);
                    } catch (InterruptedException ex) {
                        // 6 is a one-byte acknowledgement; the command was accepted, and its
                        // result is fetched with status requests.
                        if (inputBuff[0] == 6) {
                            AppenderOut.debug("Comando aceito", SendCommand.class, comp, debug);
                            AppenderOut.info("Aguardando retorno da impressora", SendCommand.class, comp, info);
                            locked = false;
                            String temp = "";
                            // The two-byte status request for packet number 0; getStatus raises
                            // the second byte to fetch later packets.
                            byte[] status = {5, 0};
                            // Optional pause between the acknowledgement and the first status
                            // request.
                            if (time_between > 0) {
                                try {
                                    Thread.sleep(time_between);
                                } catch (InterruptedException ex1) {
                                }
                            }
                            // getStatus sets success true itself on a good reply; a false result
                            // here only marks the Answer failed, and the exchange ends in either
                            // case.
                            if (getStatus(temp, status, co, 0) == false) {
                                ans.setSucesso(false);
                            }
                            // ok ends the loop; the code after it sets end and interrupts thr2,
                            // which releases getAnswer.
                            ok = true;
                            break;
                        } else if (inputBuff[0] == 17) {
                            // Busy reply: waitPrintIdle polls with status requests until a reply
                            // starting with 1 arrives; if it gives up, the exchange fails the same
                            // way as on a write error.
                            AppenderOut.debug("Impressora Ocupada...retransmitindo", SendCommand.class, comp, debug);
                            if (waitPrintIdle() == false) {
                                locked = false;
                                ans.setSucesso(false);
                                if (thr2.isAlive()) {
                                    thr2.interrupt();
                                }
                                end = true;
                                return;
                            }
                            AppenderOut.debug("Impressora Liberada", SendCommand.class, comp, debug);
                            wait = false;
                            locked = false;
                            trys++;
                        } else if (inputBuff[0] == 21) {
                            // Rejected command: counts a try, and the command is sent again after
                            // time_wak.
                            AppenderOut.debug("Comando inv\u00e1lido...retransmitindo", SendCommand.class, comp, debug);
                            wait = false;
                            locked = false;
                            trys++;
                        }
                    }
                    if (timeover || end) {
                        return;
                    }
                    // After the wait, 0 in inputBuff[0] means nothing arrived. A first byte other
                    // than 6, 17, 21 and 0, such as 1 from a status packet, is treated as leftover
                    // data. Both cases count a try and set reseta so the reader starts over at
                    // index 0.
                    if (inputBuff[0] == 6 || inputBuff[0] == 17 || inputBuff[0] == 21 || inputBuff[0] == 0x00) {
                        if (inputBuff[0] == 0x00) {
                            AppenderOut.info("Impressora n\u00e3o responde", SendCommand.class, comp, info);
                            reseta = true;
                            trys++;
                            locked = false;
                            ok = false;
                            wait = false;
                        }
                    } else {
                        AppenderOut.info("Limpando buffer...", SendCommand.class, comp, info);
                        reseta = true;
                        trys++;
                        locked = false;
                        ok = false;
                        wait = false;
                    }
                    // With the default tries of 30, the 31st counted failure ends the exchange.
                    if (trys > tries) {
                        locked = false;
                        ok = true;
                        AppenderOut.info("Excedeu o numero de tentativas!", SendCommand.class, comp, info);
                        ans.setSucesso(false);
                        if (thr2.isAlive()) {
                            thr2.interrupt();
                        }
                        end = true;
                        return;
                    }
                    // An interrupt during this pause is swallowed.
                    try {
                        Thread.sleep(time_wak);
                    } catch (InterruptedException ex) {
                    }
                }
                // Normal exit: stops the reader and interrupts thr2 so that CommWait signals
                // finish.
                end = true;
                inputBuff[0] = inputBuff[7] = inputBuff[9] = inputBuff[10] = 0;
                if (thr2.isAlive()) {
                    thr2.interrupt();
                }
                return;
            }
        }
    }

    /**
     * Requests the status packet numbered status[1] and stores it into ans. temp carries text not
     * yet closed by '|' from the previous packet, and retorno is the index of the BuffItem to fill
     * next; the first call passes "" and 0. A multi-packet reply is read by calling itself once
     * per further packet. The result is false on timeout, abort, write failure, a reply for
     * another CMD/EXT, too many tries, or a non-zero category when items are expected.
     */
    private boolean getStatus(String temp, byte[] status, Command co, int retorno) {
        int trys, status_out;
        boolean success;
        int i;
        int tbr_r;

        if (timeover) {
            return false;
        }
        ok = false;
        if (end) {
            return false;
        }
        success = false;
        trys = 0;
        while (!ok) {
            if (timeover || end) {
                return false;
            }
            // 12 bytes is a status packet without data; the reader raises this by the length held
            // in bytes 9 and 10.
            tbr = 12;
            inputBuff[0] = inputBuff[7] = inputBuff[9] = inputBuff[10] = 0;
            ja = 0;
            locked = false;
            if (writeSerial(status, 0, 2) == false) {
                return false;
            }
            // status[1] is a signed byte; adding 256 logs packet numbers above 127 correctly, for
            // example -128 as 0x80.
            status_out = status[1];
            if (status_out < 0) {
                status_out += 256;
            }
            AppenderOut.debug("Enviei SPR " + Integer.toHexString(status_out), SendCommand.class, comp, debug);
            AppenderOut.debug("Verificar se o status foi respondido...", SendCommand.class, comp, debug);
            try {
                Thread.sleep(timeout_co);
            } catch (InterruptedException ex) {
                // A complete status packet starts with 1; bytes 2 and 3 echo CMD and EXT and must
                // match the command that was sent.
                if (inputBuff[0] == 1) {
                    long timestamp_temp = System.currentTimeMillis();
                    AppenderOut.debug("Timestamp final: " + Long.toString(timestamp_temp), SendCommand.class, comp, debug);
                    AppenderOut.debug("Data final: " + LibUtils.convertMiliSecToDate(timestamp_temp), SendCommand.class, comp, debug);
                    // Splits the elapsed ms into seconds and ms: 2350 ms is logged as 2 s 350 ms.
                    long temp_1 = (timestamp_temp - timestamp) / 1000;
                    long temp_2 = (timestamp_temp - timestamp) % 1000;

                    AppenderOut.debug("Diferen\u00e7a: " + Long.toString(temp_1) + " s " + Long.toString(temp_2) + " ms", SendCommand.class, comp, debug);
                    // Later packets therefore report the time since the previous reply, not since
                    // the command.
                    timestamp = timestamp_temp;
                    if (inputBuff[2] != Integer.parseInt(co.getCmd())
                            || inputBuff[3] != Integer.parseInt(co.getExt())) {
                        AppenderOut.error("Status recebido n\u00e3o corresponde ao comando enviado", SendCommand.class, comp);
                        ans.setSucesso(false);
                        ok = true;
                        success = false;
                        locked = false;
                        return success;
                    }
                    // Byte 7 must echo the requested packet number unless the category in byte 4
                    // is non-zero; otherwise the request is sent again at once, without the
                    // time_wak pause.
                    if ((byte) inputBuff[7] == status[1] || inputBuff[4] != 0) {
                    } else {
                        AppenderOut.error("Aviso - Recebido pacote diferente do esperado", SendCommand.class, comp);
                        trys++;
                        ok = false;
                        continue;
                    }


                    /*Leitura dos dados do STSF em um buffer do companion                    */
                    if ((ans.getBrs().equals("UNICO") || ans.getBrs().equals("MULTIPLO")) && ans.getAllBuff().size() != 0 && ans.getBuffItem(0).getFormato().equals("HEX")) {
                        // Replies whose return kind is UNICO or MULTIPLO and whose first item has
                        // format HEX are stored whole. With category 0, the data length L from
                        // bytes 9 (low) and 10 (high) selects bytes 11 to 10+L; L = 3 gives bytes
                        // 11, 12 and 13 as one hex string in item 0. A non-zero category only logs
                        // the status text. Both cases return true without asking for further
                        // packets.
                        String ret_hex;
                        ans.setSeq(inputBuff[1]);
                        ans.setCat(inputBuff[4]);
                        ans.setRet(inputBuff[5], inputBuff[6], inputBuff[7], inputBuff[8]);

                        if (inputBuff[4] == 0) { // retorno de ok (catg=ok)
                            ans.setSucesso(true);
                            tbr_r = 0;
                            // calcula o tamanho do retorno no total
                            tbr_r += inputBuff[9];
                            tbr_r += inputBuff[10] * 256;

                            ret_hex = LibUtils.intArrayToHexString(inputBuff, 11, 11 + (tbr_r - 1));
                            ans.getBuffItem(0).setValor(ret_hex);
                        } else { // retorno de erro (catg>0)
                            StatusReturn sr = new StatusReturn();
                            AppenderOut.info(sr.getStatus_r(inputBuff[4], inputBuff[5], inputBuff[7]), SendCommand.class, comp, info);
                        }

                        return true;
                    }



                    /*Lendo dados do STSF normal*/
                    if ((inputBuff[4] == 0 && inputBuff[5] % 2 != 0 || inputBuff[4] != 0)) {
                        StatusReturn sr = new StatusReturn();
                        if (inputBuff[4] != 0 || (inputBuff[4] == 0 && comp != null)) {
                            AppenderOut.info(sr.getStatus_r(inputBuff[4], inputBuff[5], inputBuff[7]), SendCommand.class, comp, info);
                        }
                        // Category 12 with byte 5 equal to 1, on a print command other than the
                        // manufacturer status query, goes to handleNoPaper, which blocks until
                        // endPaperOut and then sends the whole command again; its result becomes
                        // the result of this call.
                        if (co.getTitulo() != null
                                && (inputBuff[4] == 12
                                && inputBuff[5] == 1
                                && !co.getTitulo().equals("STATUS DO FABRICANTE")) && co.isPrintCommand()) {
                            if (handleNoPaper(co, temp) == true) {
                                return true;
                            }
                            return false;
                        }
                    }

                    /*
                     Finalização da operação

                     */

                    ans.setSucesso(true);
                    ans.setSeq(inputBuff[1]);
                    ans.setCat(inputBuff[4]);
                    ans.setRet(inputBuff[5], inputBuff[6], inputBuff[7], inputBuff[8]);


                    // Data starts at byte 11, after the 11-byte header.
                    i = 11;

                    /*
                     * Se for erro de comando ou do dispositivo os dados do
                     * pacote de resposta não são lidos.
                     */
                    if (inputBuff[4] == 0) {
                        // Byte 7 has already been checked to equal the requested packet number.
                        ans.setSpr(inputBuff[7]);
                        /*
                         * Percorre o campo de dados até a marca de fim de
                         * buffer (0x100), separando os valores por '|'. Se o
                         * pacote não for o último, solicita o próximo.
                         */
                        while (inputBuff[i + 1] != 0x100) {

                            // The loop stops when i reaches the last byte before the 0x100 mark,
                            // so that trailing byte is never parsed; a packet with L data bytes is
                            // read from byte 11 to byte 10+L. Text is closed at a '|' (0x7C), or
                            // at the last data byte of a final packet (odd byte 5), and is stored
                            // in item retorno.
                            if (inputBuff[i] == 0x7C
                                    || (inputBuff[i + 2] == 0x100 && inputBuff[5] % 2 != 0)) {
                                try {
                                    // An index beyond the prepared items throws, and the text goes
                                    // into a new unnamed item instead.
                                    ans.getBuffItem(retorno).setValor(temp);
                                } catch (Exception indexOut) {
                                    BuffItem bi = new BuffItem();
                                    bi.setNome("");
                                    bi.setValor(temp);
                                    ans.addBuffItem(bi);
                                }
                                temp = "";
                                // With a single item, retorno stays 0, so each closed field is
                                // written to item 0.
                                if (ans.getAllBuff().size() > 1) {
                                    retorno++;
                                } else {
                                    retorno = 0;
                                }
                            } else {
                                // Each byte is taken as one char.
                                temp += (char) inputBuff[i];
                            }
                            // On an even byte 5, the last data byte was already added to temp
                            // above, so a field split across packets continues unbroken in the
                            // next one.
                            if (inputBuff[i + 2] == 0x100 && inputBuff[5] % 2 == 0) {
                                // An even byte 5 means more packets follow. The recursive call
                                // reads the next packet, going on with the value in temp and the
                                // item retorno, and its result is the result of this call.
                                // status is the caller's array, so the packet number raised here
                                // stays raised in every outer frame of the recursion.
                                status[1] += 1;
                                if (getStatus(temp, status, co, retorno) == false) {
                                    ok = true;
                                    success = false;
                                    AppenderOut.error("Erro ao solicitar novo pacote", SendCommand.class, comp);
                                    locked = false;
                                    return success;
                                }
                                return true;
                            }

                            i++;
                        }

                        // done is never reset, so this flush of leftover text runs at most once
                        // per SendCommand.
                        if (!temp.isEmpty() && inputBuff[i + 1] == 0x100 && (inputBuff[5] % 2 != 0) && inputBuff[i - 1] != 0x7C && !done) {
                            // Reached, for example, when a final packet has no data bytes but text
                            // was carried from the previous packet: the loop never runs,
                            // inputBuff[10] is 0 rather than '|', and the carried text is stored
                            // in item retorno.
                            try {
                                ans.getBuffItem(retorno).setValor(temp);
                            } catch (Exception indexOut) {
                                BuffItem bi = new BuffItem();
                                bi.setNome("");
                                bi.setValor(temp);
                                ans.addBuffItem(bi);
                            }
                            done = true;
                            ok = true;
                            success = true;
                            AppenderOut.debug("Sucesso", SendCommand.class, comp, debug);
                            locked = false;
                            return true;
                        }


                        // A final packet with no data and no carried text takes this path: item 0
                        // is set to empty, or an item named EMPTY is added when the Answer has
                        // none.
                        if (temp.isEmpty() && inputBuff[i - 1] != 0x7C) {
                            if (ans.getAllBuff().size() != 0) {
                                ans.getBuffItem(0).setValor("");
                            } else {
                                BuffItem bf = new BuffItem();
                                bf.setNome("EMPTY");
                                bf.setValor("");
                                ans.addBuffItem(bf);
                            }
                        }
                        temp = "";
                        ok = true;
                        success = true;
                        AppenderOut.debug("Sucesso", SendCommand.class, comp, debug);
                    } else {
                        // Non-zero category: when items are expected, the one at retorno is
                        // cleared and the call reports failure; with no items, the reply still
                        // counts as success.
                        if (ans.getAllBuff().size() != 0) {
                            ans.getBuffItem(retorno).setValor("");
                            ok = true;
                            success = false;
                            AppenderOut.error("Erro no comando", SendCommand.class, comp);
                        } else {
                            ok = true;
                            success = true;
                            AppenderOut.debug("Sucesso", SendCommand.class, comp, debug);
                        }
                    }

                    locked = false;
                    return success;

                }
                // A busy reply (17) to a status request. When byte 2 shows paper out on a print
                // command, the loop blocks until paperOut is cleared; it then counts a try and
                // requests the status again.
                if (inputBuff[0] == 17) {
                    AppenderOut.debug("Impressora Ocupada...retransmitindo", SendCommand.class, comp, debug);
                    if (LibUtils.testPaperOut(inputBuff[2]) && co.isPrintCommand()) {
                        paperOut = true;
                        while (paperOut) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex1) {
                            }
                        }
                    }
                    trys++;
                    locked = false;

                }
            }
            if (timeover || end) {
                return false;
            }
            // After the wait, silence (0) and a packet starting with 1 that did not complete
            // within timeout_co each add 3 tries and reset the reader. Any other first byte except
            // 17 is cleared the same way. With tries at 30, eleven such rounds (33 counts) end the
            // loop.
            if (inputBuff[0] == 1
                    || inputBuff[0] == 17 || inputBuff[0] == 0x00) {
                if (inputBuff[0] == 0x00) {
                    trys += 3;
                    AppenderOut.info("Impressora n\u00e3o responde...retransmitindo", SendCommand.class, comp, info);
                    reseta = true;
                    locked = false;
                } else if (inputBuff[0] == 1) {
                    trys += 3;
                    AppenderOut.info("Impressora respondeu pacote incompleto", SendCommand.class, comp, info);
                    reseta = true;
                    locked = false;
                }
            } else {
                trys += 3;
                AppenderOut.info("Limpando buffer...", SendCommand.class, comp, info);
                reseta = true;
                locked = false;
            }
            if (trys > tries) {
                AppenderOut.info("Excedeu o numero de tentativas!", SendCommand.class, comp, info);
                success = false;
                locked = false;
                return success;
            }
            try {
                Thread.sleep(time_wak);
            } catch (InterruptedException ex) {
            }
        }
        return success;
    }

    /**
     * Blocks until endPaperOut, interruptComm or the timeout clears paperOut, then sends the
     * command again and handles replies as CommRun does; an acknowledgement leads to a new
     * getStatus from packet 0, which is given the text in temp. The result is false on timeout,
     * abort, write failure or too many tries, and true otherwise, even when the nested getStatus
     * fails, which then only marks the Answer unsuccessful.
     */
    private boolean handleNoPaper(Command co, String temp) {
        int trys;
        int[] send_bytes;
        boolean wait;
        // Raised here so that isPaperOut reports true to the caller while this thread waits.
        paperOut = true;
        while (paperOut) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        if (timeover) {
            return false;
        }
        ok = false;
        if (end) {
            return false;
        }
        trys = 0;
        if (co.isRawType()) {
            send_bytes = convertRawCommand().getBytes();
        } else {
            send_bytes = convertCommand().getBytes();
        }
        wait = false;
        locked = false;
        while (ok == false) {
            if (timeover || end) {
                return false;
            }
            tbr = 1;
            inputBuff[0] = inputBuff[7] = inputBuff[9] = inputBuff[10] = 0;
            if (ok) {
                break;
            }
            if (wait == false) {
                if (timeover || end) {
                    return false;
                }
                if (writeSerial(send_bytes.length, send_bytes) == false) {
                    ans.setSucesso(false);
                    if (thr2.isAlive()) {
                        thr2.interrupt();
                    }
                    end = true;
                    return false;
                }
            }
            if (ok) {
                break;
            }
            AppenderOut.info("Comando enviado - " + co.getTitulo()
                    + " CMD = " + co.getCmd() + " EXT = " + co.getExt(),
                    SendCommand.class, comp, info);
            wait = false;
            try {
                Thread.sleep(timeout_co);
            } catch (InterruptedException ex) {
                // If ok was set while waiting, the reply is not examined and the call counts as
                // done.
                if (ok) {
                    return true;
                }
                if (inputBuff[0] == 6) {
                    AppenderOut.debug("Comando aceito", SendCommand.class, comp, debug);
                    locked = false;
                    byte[] status = {5, 0};
                    if (time_between > 0) {
                        try {
                            Thread.sleep(time_between);
                        } catch (InterruptedException ex1) {
                        }
                    }
                    if (getStatus(temp, status, co, 0) == false) {
                        ans.setSucesso(false);
                    }
                    ok = true;
                    return true;
                } else if (inputBuff[0] == 17) {
                    AppenderOut.debug("Impressora Ocupada...retransmitindo", SendCommand.class, comp, debug);
                    if (waitPrintIdle() == false) {
                        locked = false;
                        ans.setSucesso(false);
                        if (thr2.isAlive()) {
                            thr2.interrupt();
                        }
                        end = true;
                        return false;
                    }
                    AppenderOut.debug("Impressora Liberada", SendCommand.class, comp, debug);
                    // waitPrintIdle returns with ok set; clearing it lets the loop send the command
                    // again.
                    ok = false;
                    wait = false;
                    locked = false;
                    trys++;
                } else if (inputBuff[0] == 21) {
                    AppenderOut.debug("Comando inv\u00e1lido...retransmitindo", SendCommand.class, comp, debug);
                    wait = false;
                    locked = false;
                    trys++;
                }
            }
            if (timeover || end) {
                return false;
            }
            if (inputBuff[0] == 6 || inputBuff[0] == 17 || inputBuff[0] == 21 || inputBuff[0] == 0x00) {
                if (inputBuff[0] == 0x00) {
                    AppenderOut.info("Impressora n\u00e3o responde", SendCommand.class, comp, info);
                    reseta = true;
                    trys++;
                    locked = false;
                }
            } else {
                AppenderOut.info("Limpando buffer...", SendCommand.class, comp, info);
                reseta = true;
                trys++;
                locked = false;
            }
            if (trys > tries) {
                locked = false;
                AppenderOut.info("Excedeu o numero de tentativas!", SendCommand.class, comp, info);
                ans.setSucesso(false);
                if (thr2.isAlive()) {
                    thr2.interrupt();
                }
                end = true;
                return false;
            }
            // These ok checks around the pause let a flag set by another thread, such as CommWait
            // at timeout, end the loop without sending again.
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
        // Reached when ok ends the loop.
        return true;

    }

    /**
     * Polls with the status request {5, 0} and returns true as soon as a complete reply starting
     * with 1 arrives, leaving ok set. Another 17 counts one try, while silence, an incomplete or
     * an unknown reply counts three. More than tries returns false, as do timeout, abort and a
     * write failure.
     */
    private boolean waitPrintIdle() {
        int trys;
        boolean success;
        byte[] status = {5, 0};
        if (timeover) {
            return false;
        }
        ok = false;
        if (end) {
            return false;
        }
        success = false;
        trys = 0;
        while (!ok) {
            if (timeover || end) {
                return false;
            }
            tbr = 12;
            inputBuff[0] = inputBuff[7] = inputBuff[9] = inputBuff[10] = 0;
            if (ok) {
                break;
            }
            ja = 0;
            locked = false;
            if (writeSerial(status, 0, 2) == false) {
                return false;
            }
            if (ok) {
                break;
            }
            AppenderOut.debug("Aguarda impressora estar livre para processar comando...", SendCommand.class, comp, debug);
            try {
                Thread.sleep(timeout_co);
            } catch (InterruptedException ex) {
                // success is still false at this point, so an ok set elsewhere makes the call
                // report failure.
                if (ok) {
                    return success;
                }
                if (inputBuff[0] == 1) {
                    ok = true;
                    locked = false;
                    success = true;
                    return success;
                } else if (inputBuff[0] == 17) {
                    AppenderOut.debug("Impressora Ocupada...retransmitindo", SendCommand.class, comp, debug);
                    trys++;
                    ok = false;
                    locked = false;
                }
            }
            if (timeover || end) {
                return false;
            }
            if (inputBuff[0] == 1
                    || inputBuff[0] == 17 || inputBuff[0] == 0x00) {
                if (inputBuff[0] == 0x00) {
                    trys += 3;
                    AppenderOut.debug("Impressora n\u00e3o responde...retransmitindo", SendCommand.class, comp, debug);
                    reseta = true;
                    locked = false;
                } else if (inputBuff[0] == 1) {
                    trys += 3;
                    AppenderOut.debug("Impressora respondeu pacote incompleto", SendCommand.class, comp, debug);
                    reseta = true;
                    locked = false;
                }
            } else {
                trys += 3;
                AppenderOut.debug("Limpando buffer...", SendCommand.class, comp, debug);
                reseta = true;
                locked = false;
            }
            if (trys > tries) {
                AppenderOut.info("Excedeu o numero de tentativas!", SendCommand.class, comp, info);
                success = false;
                locked = false;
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

    /*
	 * Método para enviar um byte por vez para serial
	 * @param buffer byte
     */
    public boolean writeSerial(byte buffer) {
        // Up to three write attempts, each failure logged with its count; the result is true as
        // soon as one succeeds.
        boolean success = false;
        try {
            outputStream.write(buffer);
            success = true;
        } catch (Exception e) {
            AppenderOut.error("Erro de escrita na serial: (1x)" + e, SendCommand.class, comp);
            try {
                outputStream.write(buffer);
                success = true;
            } catch (Exception ex) {
                AppenderOut.error("Erro de escrita na serial: (2x)" + ex, SendCommand.class, comp);
                try {
                    outputStream.write(buffer);
                    success = true;
                } catch (Exception ex1) {
                    AppenderOut.error("Erro de escrita na serial: (3x)" + ex1, SendCommand.class, comp);
                    success = false;
                }
            }
        }
        return success;
    }

    /*
     * Método para enviar um trecho do buffer de bytes para a serial
     * @param buffer byte
     */
    public boolean writeSerial(byte[] buffer, int offset, int size) {
        // Same three attempts as the single-byte form, writing size bytes starting at offset.
        boolean success = false;
        try {
            outputStream.write(buffer, offset, size);
            success = true;
        } catch (Exception e) {
            AppenderOut.error("Erro de escrita na serial: (1x)" + e, SendCommand.class, comp);
            try {
                outputStream.write(buffer, offset, size);
                success = true;
            } catch (Exception ex) {
                AppenderOut.error("Erro de escrita na serial: (2x)" + ex, SendCommand.class, comp);
                try {
                    outputStream.write(buffer, offset, size);
                    success = true;
                } catch (Exception ex1) {
                    AppenderOut.error("Erro de escrita na serial: (3x)" + ex1, SendCommand.class, comp);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Logs the message, converts its first numBytes values to bytes, and writes the whole
     * converted array with the same three attempts; the callers pass message.length, so every
     * value is converted.
     */
    public boolean writeSerial(int numBytes, int[] message) {
        LibUtils.showBytes(message, SendCommand.class, comp, debug);
        boolean success = false;
        byte[] ff = new byte[message.length];
        for (int i = 0; i < numBytes; i++) {
            ff[i] = changeToByte(message[i]);
        }
        try {
            outputStream.write(ff);
            success = true;
        } catch (Exception e) {
            AppenderOut.error("Erro de escrita na serial: (1x)" + e, SendCommand.class, comp);
            try {
                outputStream.write(ff);
                success = true;
            } catch (Exception ex) {
                AppenderOut.error("Erro de escrita na serial: (2x)" + ex, SendCommand.class, comp);
                try {
                    outputStream.write(ff);
                    success = true;
                } catch (Exception ex1) {
                    AppenderOut.error("Erro de escrita na serial: (3x)" + ex1, SendCommand.class, comp);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Clamps to 0..255 before narrowing, so 300 is sent as 0xFF and -5 as 0x00; values from 128 to
     * 255 keep their bit pattern and only read as negative as a Java byte, for example 200 becomes
     * -56.
     */
    private byte changeToByte(int num) {
        int temp = num;
        if (temp > 255) {
            temp = 255;
        }
        if (temp < 0) {
            temp = 0;
        }
        byte number = (byte) (temp & 0xFF);

        return number;
    }

    /*
    * Método para preparar algumas variáveis (incluindo o próprio thread que
    * lê dados da impressora)
    */
    public void inicialize() {
        // Clears end before starting the reader, because the reader loop runs only while end is
        // false; init starts the sender after the 100 ms pause below.
        reader = new Thread(new SerialReader(inputStream));
        reader.setName("Reader");
        end = false;
        AppenderOut.debug("Start reader", SendCommand.class, comp, debug);
        reader.start();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Reads input in chunks of up to 8000 bytes and stores them one at a time in inputBuff while
     * locked is false. The first byte of a reply fixes how many bytes to expect; once that many
     * are stored, it writes the 0x100 mark, locks the buffer and interrupts the sender. It sleeps
     * 10 ms between reads and stops when end is set or thrin is null at the top of the loop, or
     * when a read throws IOException.
     */
    private class SerialReader implements Runnable {

        InputStream in;

        public SerialReader(InputStream in) {
            this.in = in;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8000];
            int len = -1;
            int temp;
            StringBuilder sb = new StringBuilder();
            try {
                while (!end && thrin != null) {
                    // read returns -1 at end of stream; nothing is stored then, and the loop only
                    // sleeps.
                    if ((len = this.in.read(buffer)) > -1 && thrin != null) {
                        for (int i = 0; i < len; i++) {
                            // Converts the signed byte to 0..255, for example -1 to 255.
                            temp = buffer[i];
                            if (temp < 0) {
                                temp = 256 + temp;
                            }
                            if (!locked) {
                                // A reset requested by the sender restarts storing at index 0 with
                                // this byte.
                                if (reseta) {
                                    ja = 0;
                                    reseta = false;
                                }
                                inputBuff[ja] = temp;
                                // Without comp, each chunk is logged as one line holding its first
                                // ten bytes, plus the last byte when the chunk is longer than 6
                                // bytes; with comp, every byte is logged as it arrives.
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
                                        AppenderOut.debug(sb.toString(), SendCommand.class, comp, debug);
                                        AppenderOut.debug("Recebi - " + Integer.toString(len) + " bytes", SendCommand.class, comp, debug);
                                    }
                                } else {
                                    if (temp < 0x10) {
                                        AppenderOut.debugNoNewLine("<0" + Integer.toHexString(temp) + " ", SendCommand.class, comp, debug);
                                    } else {
                                        AppenderOut.debugNoNewLine("<" + Integer.toHexString(temp) + " ", SendCommand.class, comp, debug);
                                    }
                                }

                                /*
                                 * Define o tamanho esperado da resposta a
                                 * partir do primeiro byte recebido
                                 */
                                if (inputBuff[0] == 6) {
                                    // Expected sizes by first byte: 6 is a single byte, 17 and 21
                                    // are six-byte replies, 22 is two bytes, and 1 starts a status
                                    // packet of at least 12 bytes.
                                    tbr = 1;
                                } else if (inputBuff[0] == 17 || inputBuff[0] == 21) {
                                    tbr = 6;
                                } else if (inputBuff[0] == 22) {
                                    tbr = 2;
                                } else if (inputBuff[0] == 1) {
                                    if (tbr < 12) {
                                        // This runs for every byte of the packet; the guard keeps
                                        // tbr from being set back to 12 once the data length has
                                        // been added.
                                        tbr = 12;
                                    }
                                } else if (inputBuff[0] != 1) {
                                    // Any other first byte, including 0, is line noise: it is
                                    // dropped and the next byte is stored at index 0 again.
                                    tbr = 0;
                                    ja = 0;
                                    continue;
                                }

                                // When byte index 10 has just been stored, the length in bytes 9
                                // (low) and 10 (high) is added: 5 and 0 give tbr = 17, which is 11
                                // header bytes, 5 data bytes and one trailing byte.
                                if (ja == 10) {
                                    tbr += inputBuff[9];
                                    tbr += inputBuff[10] * 256;
                                }
                                ja++;

                                // ja is now the count of stored bytes, so the reply is complete
                                // once ja reaches tbr: an acknowledgement after 1 byte, a 17 reply
                                // after 6. The mark then sits at index ja, just past the last
                                // byte, and locked keeps further bytes out until the sender side
                                // clears it.
                                if (ja + 1 > tbr && inputBuff[0] != 0x00) {
                                    locked = true;
                                    AppenderOut.debug("", SendCommand.class, comp, debug);
                                    inputBuff[ja] = 0x100; // marca o fim do buffer
                                    ja = 0;
                                    AppenderOut.debug("Caiu na recep\u00e7\u00e3o pronta", SendCommand.class, comp, debug);
                                    // Wakes the sender from its timeout_co sleep.
                                    if (thrin != null) {
                                        thrin.interrupt();
                                    }
                                }
                            }
                        }
                    }
                    // Short pause between reads; an interrupt here is ignored.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                }
            } catch (IOException e) {
                AppenderOut.error("Erro de leitura da serial " + e.toString(), SendCommand.class, comp);
            }
        }
    }
}
