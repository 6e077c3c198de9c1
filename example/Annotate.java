// Annotates each line of standard input. Run after the build:
// java -cp target/classes example/Annotate.java CONNECTION

import java.io.BufferedReader;
import java.io.InputStreamReader;

import edu.umich.med.mbni.mgrepclient.MgrepConnection;

public class Annotate
{
	public static void main(String[] pArgs) {
		try {
			MgrepConnection tcnn = new MgrepConnection(pArgs[0]);
			BufferedReader tin = new BufferedReader(new InputStreamReader(System.in));
			String tline;
			while((tline = tin.readLine()) != null) {
				for(int[] tresult : tcnn.annotate(false, false, true, tline)) {
					System.out.println(tresult[0] + "\t" + tresult[1] + "\t" + tresult[2]);
				}
				System.out.println();
			}
		}
		catch(Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
