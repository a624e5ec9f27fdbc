// Example: joins a serial device to the graph server. Each line the device sends is posted to the
// series, each line typed here is sent to the device, and about once a second the values that
// came to the series since the last look are printed. Arguments: port, baud rate, group, series.
import java.util.Scanner;

import pt.velrinia.graphlib.SerialManager;
import pt.velrinia.graphlib.ServerComm;

public class Bridge {

	public static void main(String[] args) throws InterruptedException {
		String group = args[2], series = args[3];
		SerialManager serial = new SerialManager(args[0], Integer.parseInt(args[1]),
				line -> ServerComm.sendInfo(group, series, line));

		Thread typed = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while(in.hasNextLine()) serial.writeSerial(in.nextLine() + "\n");
		});
		typed.setDaemon(true);
		typed.start();

		while(true) {
			Thread.sleep(1000);
			String[] values = ServerComm.getNew(group, series);
			if(values != null) for(String value : values) System.out.println(value);
		}
	}
}
