/*
 * Stand-in for the fiscal printer (ECF): not a printer and not its firmware. It speaks the serial
 * protocol that raltenia.comm writes and reads, on standard input and output, so that socat can
 * put it behind a pseudo-terminal:
 *
 *   socat pty,raw,echo=0,link=/tmp/ecf EXEC:"java stubs/EcfStandIn.java --packet 16"
 *
 * Its log goes to standard error. Options: --packet N (data bytes per status packet, 16),
 * --roll N (lines on a paper roll, 20), --line-ms N (printing time per line, 0), --corrupt N (line
 * noise: every Nth status frame with data has its first data byte changed after its checksum, 0).
 * Commands (cmd/ext): 10/0 print, each parameter a line; 11/0 read back every printed line;
 * 12/0 download the last uploaded image; 255/1 upload one packet of an image (index 0 starts a
 * new one).
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EcfStandIn {

	private final int packetSize;
	private final int rollLines;
	private final int lineMs;
	private final int corrupt;
	private int framesWithData = 0;
	private final OutputStream out;

	/** Sequence number the printer expects next: the one after the last accepted frame. */
	private int nextSeq = 0;
	/** The reply to the last accepted command. */
	private int seq, cmd, ext, cat, code, detail;
	private List<byte[]> packets = new ArrayList<byte[]>();
	private int lastServed = 0;
	private boolean paperOutAnswer = false;
	private long busyUntil = 0;
	/** Lines on the current roll, and every line printed so far. */
	private int onRoll = 0;
	private final List<String> printed = new ArrayList<String>();
	/** Upload in progress, the index last taken (-1 for none), and the last complete image. */
	private ByteArrayOutputStream upload = new ByteArrayOutputStream();
	private int lastTaken = -1;
	private boolean lastWasFinal = false;
	private byte[] image;

	EcfStandIn(int packetSize, int rollLines, int lineMs, int corrupt, OutputStream out) {
		this.packetSize = packetSize;
		this.rollLines = rollLines;
		this.lineMs = lineMs;
		this.corrupt = corrupt;
		this.out = out;
		setReply(0, 0, 0, 0, 0, 0, new byte[0]);
	}

	public static void main(String[] args) throws IOException {
		int packet = 16, roll = 20, lineMs = 0, corrupt = 0;
		for (int i = 0; i + 1 < args.length; i += 2) {
			int v = Integer.parseInt(args[i + 1]);
			if (args[i].equals("--packet")) {
				packet = v;
			} else if (args[i].equals("--roll")) {
				roll = v;
			} else if (args[i].equals("--line-ms")) {
				lineMs = v;
			} else if (args[i].equals("--corrupt")) {
				corrupt = v;
			}
		}
		new EcfStandIn(packet, roll, lineMs, corrupt, System.out).serve(new BufferedInputStream(System.in));
	}

	private static void log(String msg) {
		System.err.println("[ecf] " + msg);
	}

	private void serve(InputStream in) throws IOException {
		int b;
		while ((b = in.read()) != -1) {
			if (b == 0x16) {
				if (!busy()) {
					log("sincronismo: proxima sequencia " + nextSeq);
					send(new byte[] {0x16, (byte) nextSeq});
				}
			} else if (b == 0x05) {
				int n = in.read();
				if (n == -1) {
					return;
				}
				if (busy()) {
					continue;
				}
				status(n);
			} else if (b == 0x01) {
				int[] head = new int[5];
				for (int i = 0; i < 5; i++) {
					head[i] = in.read();
				}
				int len = head[3] + head[4] * 256;
				byte[] data = new byte[len];
				int sum = head[0] + head[1] + head[2] + head[3] + head[4];
				for (int i = 0; i < len; i++) {
					int d = in.read();
					data[i] = (byte) d;
					sum += d;
				}
				int chk = in.read();
				if (chk == -1) {
					return;
				}
				if (sum % 256 != chk) {
					log("checksum errado: recebido " + chk + ", calculado " + sum % 256);
					send(new byte[] {0x15, 0, 0, 0, 0, 0});
				} else if (!busy()) {
					send(new byte[] {0x06});
					nextSeq = (head[0] + 1) % 256;
					execute(head[0], head[1], head[2], data);
				}
			} else {
				log("byte ignorado: " + b);
			}
		}
	}

	/** While printing, every sync, command and status request gets the busy reply. */
	private boolean busy() throws IOException {
		if (System.currentTimeMillis() < busyUntil) {
			send(new byte[] {0x11, 0, 0, 0, 0, 0});
			return true;
		}
		return false;
	}

	private void execute(int s, int c, int e, byte[] data) {
		List<String> prm = new ArrayList<String>();
		String text = new String(data, StandardCharsets.ISO_8859_1);
		for (int i = text.indexOf('|'), from = 0; i >= 0; from = i + 1, i = text.indexOf('|', from)) {
			prm.add(text.substring(from, i));
		}
		log("comando " + c + "/" + e + " seq " + s + ", " + data.length + " bytes");
		if (c == 10 && e == 0) {
			if (!count(s, c, e, prm.size(), 1, rollLines)) {
				return;
			}
			if (onRoll + prm.size() > rollLines) {
				setReply(s, c, e, 12, 1, 0, new byte[0]);
				paperOutAnswer = true;
				return;
			}
			printed.addAll(prm);
			onRoll += prm.size();
			busyUntil = System.currentTimeMillis() + (long) lineMs * prm.size();
			setReply(s, c, e, 0, 0, 0, values(Arrays.asList(Integer.toString(printed.size()),
					Integer.toString(rollLines - onRoll))));
		} else if (c == 11 && e == 0) {
			if (count(s, c, e, prm.size(), 0, 0)) {
				setReply(s, c, e, 0, 0, 0, values(printed));
			}
		} else if (c == 12 && e == 0) {
			if (!count(s, c, e, prm.size(), 0, 0)) {
				return;
			}
			if (image == null) {
				setReply(s, c, e, 16, 34, 0, new byte[0]);
			} else {
				setReply(s, c, e, 0, 0, 0, image);
			}
		} else if (c == 255 && e == 1) {
			uploadPacket(s, c, e, data);
		} else {
			setReply(s, c, e, 1, 1, 0, new byte[0]);
		}
	}

	/** Answers category 2, code 2 (too few) or 3 (too many), when the count is out of range. */
	private boolean count(int s, int c, int e, int n, int min, int max) {
		if (n < min || n > max) {
			setReply(s, c, e, 2, n < min ? 2 : 3, 0, new byte[0]);
			return false;
		}
		return true;
	}

	private void uploadPacket(int s, int c, int e, byte[] data) {
		if (data.length < 3) {
			setReply(s, c, e, 2, 2, 0, new byte[0]);
			return;
		}
		int index = (data[1] & 0xFF) + (data[2] & 0xFF) * 256;
		boolean last = data[0] == 2;
		String answer;
		if (index == lastTaken) {
			answer = lastWasFinal ? "OKOK" : "WAKA";
		} else if (index == lastTaken + 1 || index == 0) {
			if (index == 0) {
				upload.reset();
			}
			upload.write(data, 3, data.length - 3);
			lastTaken = index;
			lastWasFinal = last;
			answer = last ? "OKOK" : "WAKA";
			if (last) {
				image = upload.toByteArray();
				log("imagem completa: " + image.length + " bytes");
			}
		} else {
			answer = "FORA";
		}
		setReply(s, c, e, 0, 0, 0, values(Arrays.asList(answer)));
	}

	private static byte[] values(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String v : list) {
			sb.append(v).append('|');
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private void setReply(int s, int c, int e, int cat, int code, int detail, byte[] data) {
		this.seq = s;
		this.cmd = c;
		this.ext = e;
		this.cat = cat;
		this.code = code;
		this.detail = detail;
		packets = new ArrayList<byte[]>();
		for (int i = 0; i == 0 || i < data.length; i += packetSize) {
			packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + packetSize)));
		}
		lastServed = 0;
		paperOutAnswer = false;
	}

	/** Serves the packet after the last one served whose number has the low byte n. */
	private void status(int n) throws IOException {
		int p = lastServed;
		while (p % 256 != n) {
			p++;
		}
		if (p >= packets.size()) {
			p = n;
		}
		if (p >= packets.size()) {
			log("pacote " + n + " inexistente");
			frame(16, 1, 0, new byte[0]);
			return;
		}
		lastServed = p;
		if (cat != 0) {
			frame(cat, code, detail, new byte[0]);
			if (paperOutAnswer) {
				log("sem papel: bobina nova carregada");
				onRoll = 0;
				paperOutAnswer = false;
			}
			return;
		}
		int flags = p == packets.size() - 1 ? 1 : 0;
		if (rollLines - onRoll < (rollLines + 4) / 5) {
			flags |= 2;
		}
		frame(0, flags, n, packets.get(p));
	}

	private void frame(int category, int b5, int b7, byte[] data) throws IOException {
		byte[] f = new byte[12 + data.length];
		int[] head = {1, seq, cmd, ext, category, b5, 0, b7, 0, data.length % 256, data.length / 256};
		for (int i = 0; i < head.length; i++) {
			f[i] = (byte) head[i];
		}
		System.arraycopy(data, 0, f, 11, data.length);
		int sum = 0;
		for (int i = 1; i < f.length - 1; i++) {
			sum += f[i] & 0xFF;
		}
		f[f.length - 1] = (byte) sum;
		if (corrupt > 0 && data.length > 0 && ++framesWithData % corrupt == 0) {
			log("ruido na linha: primeiro byte de dados trocado");
			f[11] ^= 0x20;
		}
		send(f);
	}

	private void send(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}
}
