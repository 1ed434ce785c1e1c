/*
 * Opens the gallery with all six bonus bits set (63 is binary 111111), checks the wheel offers
 * seven symbols, then turns right, fires and expects the special picture, with lastBonus moved
 * from 5 to 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SeventhPictureTest {

    @Test
    public void onceAllSixAreBoughtTheWheelHasASeventhPicture() throws Exception {
        GalleryTest.open(p -> {
            p.bonusMask = 63;
            p.lastBonus = 5;
        });
        assertEquals(7, GalleryTest.dial("symbolCount"));

        Phone.key(Phone.RIGHT);
        GalleryTest.wheel();
        Phone.key(Phone.FIRE);
        GalleryTest.picture();
        assertTrue((Boolean) GalleryTest.dial("specialFace"));
        assertEquals(6, SolitaireScreen.lastBonus);
    }
}
