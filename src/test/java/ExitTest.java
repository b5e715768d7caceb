import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Job 11 of JOBS.md: Exit from the in-game menu ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		Phone p = new Phone();
		p.newGame();
		p.tap(Phone.SOFT_RIGHT);
		p.choose(4);
		Phone.await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != p.midlet, 5000);
		assertNull(p.get("instance"));
	}
}
