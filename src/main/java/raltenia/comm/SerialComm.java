package raltenia.comm;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.Component;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import raltenia.utils.AppenderOut;

/**
 * Open serial port - port.
 * 
 */
public class SerialComm {

	/** The connected. */
	private boolean connected = false;

	/** InputStream in serial. */
	private InputStream inputStream;

	/** OutputStream in serial. */
	private OutputStream outputStream;

	/** Object used in SerialComm. */
	private SerialPort serialPort;

	/** The comp. */
	private Component comp;

	/** The debug. */
	private boolean debug = false;

	/** Baudrate. */
	private int speed;

	/** PortName of serial. */
	private String portName;

	/**
	 * Instantiates a new serial comm.
	 * 
	 * @param portName
	 *            the port name
	 * @param speed
	 *            the speed
	 */
	public SerialComm(final String portName, final int speed) {
		this.portName = portName;
		this.speed = speed;
		// Connection failure is only logged. Callers must check isConnected.
		conectar(portName, speed);
	}

	/**
	 * Instantiates SerialComm with some values.
	 * 
	 * @param portName
	 *            Serial port name.
	 * @param speed
	 *            Baud rate.
	 * @param info
	 *            Variavel do AppenderOut.
	 * @param debug
	 *            Variavel do AppenderOut.
	 * @param comp
	 *            Objeto para o AppenderOut.
	 *            
	 */
	public SerialComm(final String portName, final int speed, final Component comp, final boolean info,
			final boolean debug) {
		this.comp = comp;
		this.debug = debug;
		this.portName = portName;
		this.speed = speed;
		conectar(portName, speed);
	}

	/**
	 * getInputStream.
	 * 
	 * @return InputStream input stream of the port serial
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * getOutputStream.
	 * 
	 * @return OutputStream the output stream of the port serial
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Carrega a lista de portas seriais disponiveis para o sistema.
	 * 
	 * @return lista com os nomes das portas.
	 */
	public ArrayList<String> getPortList() {
		ArrayList<String> portVect = new ArrayList<String>();
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		while (portList.hasMoreElements()) {
			portId = portList.nextElement();
			// Only serial ports are listed, not other port types.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				portVect.add(portId.getName());
			}
		}
		return portVect;
	}

	/**
	 * Reconnect serial.
	 * 
	 * @return false se já estiver conectada, senão o resultado da conexão.
	 */
	public boolean reconnect() {
		// Also returns false when already connected, so false does not always mean the connection
		// failed.
		if (this.isConnected())
			return false;
		return conectar(portName, speed);
	}

	/**
	 * Conecta na porta serial da impressora.
	 * 
	 * @param portName
	 *            Nome da porta.
	 * @param speed
	 *            Baudrate.
	 * @return Boolean isConnect.
	 */
	private boolean conectar(final String portName, final int speed) {
		try {
			CommPortIdentifier portIdentifier;
			portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			if (portIdentifier.isCurrentlyOwned()) {
				AppenderOut.error("Porta selecionada j\u00e1 est\u00e1 em uso: " + portName, SerialComm.class, comp);
				return false;
			}
			try {
				// Waits up to 2000 ms for the port to be released and registers "ttyUSB" as the
				// owner name.
				this.serialPort = (SerialPort) portIdentifier.open("ttyUSB", 2000);
			} catch (Exception er) {
				AppenderOut.error("N\u00e3o foi poss\u00edvel abrir a porta: " + portName, SerialComm.class, comp);
				return false;
			}
			// 8 data bits, 1 stop bit, no parity, at the given baud rate.
			serialPort.setSerialPortParams(speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			// Reads return after at most 50 ms without data, so the reader of each flow sees its
			// end flag and stops instead of holding the port.
			serialPort.enableReceiveTimeout(50);
			inputStream = serialPort.getInputStream();
			this.outputStream = serialPort.getOutputStream();
		} catch (Exception e) {
			// Closes the port when setting parameters or getting the streams fails, so it does not
			// stay owned.
			if (this.serialPort != null) {
				this.serialPort.close();
			}
			AppenderOut.error("N\u00e3o foi poss\u00edvel obter I/O da serial: " + portName, SerialComm.class, comp);
			return false;
		}
		connected = true;
		return true;
	}

	/**
	 * Exit.
	 * 
	 * @return true, if successful
	 */
	public boolean exit() {
		boolean disconn = true;
		AppenderOut.debug("Serial desconectada", SerialComm.class, comp, debug);
		// Closes the port without closing the streams first; a port never opened has nothing to
		// close.
		if (this.serialPort != null) {
			this.serialPort.close();
		}
		this.connected = false;
		return disconn;
	}

	/**
	 * Disconnect.
	 * 
	 * @return boolean
	 */
	public boolean disconnect() {
		AppenderOut.debug("Serial desconectada", SerialComm.class, comp, debug);
		boolean disconn = true;
		try {
			this.outputStream.close();
			this.inputStream.close();
		} catch (Exception e) {
			// Nothing to do
		} finally {
			// The port is closed even when closing a stream throws, if it was ever opened.
			if (this.serialPort != null) {
				this.serialPort.close();
			}
		}
		connected = false;
		return disconn;
	}

	/**
	 * Checks if is connected.
	 * 
	 * @return true/false boolean.
	 */
	public boolean isConnected() {
		return connected;
	}
}
