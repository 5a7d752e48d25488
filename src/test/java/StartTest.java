import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void phoneStartsTheGameIntoTheMainMenu() throws Exception {
        assertNotNull(Game.start());
    }
}
