import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class SaveFailureTest {
    /**
     * A save that fails shows its prompt, whose left soft key continues.
     */
    @Test
    public void aFailedSaveShowsItsPromptUntilContinue() throws Exception {
        Phone.start(360, 640);
        assertFalse(TextEngine.saveRecord(9, new ByteArrayOutputStream()));
        Phone.ticks(1);
        assertEquals(2, TextEngine.saveState);
        Phone.key(-6);
        assertEquals(0, TextEngine.saveState);
    }
}
