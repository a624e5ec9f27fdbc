package pt.velrinia.graphlib;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.function.Consumer;

public class SerialManager implements SerialPortEventListener {

	private BufferedReader input;
	private InputStreamReader byteIn;
	private OutputStream output;

	private static final int TIME_OUT = 2000;

	private final int DATA_RATE;
	private final String PORT_NAME;

	private SerialPort serialPort;
	
	private final Consumer<String> PROCESSOR;

	/**
	 * @param portName
	 *            Name that appears in device manager next to the port (for windows
	 *            only). * on windows it usually goes like that "COM*", where * is a
	 *            number.
	 * @param dataRate
	 *            The baud rate of the serial connection.
	 * @param processInput
	 *            The code that processes each line read from the arduino.
	 */
	public SerialManager(String portName, int dataRate, Consumer<String> processInput) {
		PORT_NAME = portName;
		DATA_RATE = dataRate;
		PROCESSOR = processInput;

		serialInitializations();
	}

	/**
	 * Handles an event on the serial port by reading every available line and
	 * passing it to the processor.
	 */
	@Override
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			try {
				// Drains every line buffered so far, so one event may deliver several lines to
				// PROCESSOR.
				while (input.ready()) {
					PROCESSOR.accept(this.input.readLine());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	public void writeSerial(String text) {
		try {
			// getBytes() encodes with the platform default charset, so non-ASCII text may arrive
			// at the device as different bytes on different machines.
			this.output.write(text.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeSerial(int num) {
		try {
			// Only the low 8 bits of num are sent. For example, 300 goes out as the byte 44 (300 -
			// 256).
			this.output.write(num);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Establish a connection with the device.
	 */
	private void serialInitializations() {
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(this.PORT_NAME);
			// The port is claimed under this class's name, waiting up to TIME_OUT ms if another
			// owner holds it.
			this.serialPort = (SerialPort) portId.open(this.getClass().getName(), TIME_OUT);
			// 8 data bits, 1 stop bit, no parity (8N1). The device must use the same framing and
			// DATA_RATE.
			this.serialPort.setSerialPortParams(this.DATA_RATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);

			// open streams
			this.byteIn = new InputStreamReader(this.serialPort.getInputStream());
			this.input = new BufferedReader(this.byteIn);
			this.output = this.serialPort.getOutputStream();

			// add event listeners
			this.serialPort.addEventListener(this);
			// Streams are assigned before events are enabled, so serialEvent always has an input
			// to read.
			this.serialPort.notifyOnDataAvailable(true);
		} catch (Exception e) {
			// A port that is missing, busy or rejects the parameters fails the constructor, and
			// a port already claimed is released.
			if (this.serialPort != null)
				this.serialPort.close();
			throw new IllegalStateException("Could not open " + this.PORT_NAME, e);
		}
	}

	/**
	 * Releases the port.
	 */
	public void close() {
		this.serialPort.close();
	}
}
