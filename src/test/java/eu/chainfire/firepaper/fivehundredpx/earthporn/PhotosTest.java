/*
 * Checks that Photos builds its list from a JSON listing, keeping well-formed entries and dropping
 * the rest.
 */
package eu.chainfire.firepaper.fivehundredpx.earthporn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    @Test
    public void parsesListingSkippingBadEntries() throws Exception {
        // The listing has four entries: a full photo, a plain string, one whose only resolution is
        // a number, and one without a preview. The string and the entry with the bad resolution
        // are dropped, which leaves two.
        Photos photos = new Photos(new JSONArray("["
                + "{\"id\":\"a1\",\"title\":\"Fjord\",\"author\":\"moss\",\"votes\":12,\"url\":\"http://127.0.0.1/a1\","
                + "\"preview\":{\"id\":\"p1\",\"source\":{\"url\":\"http://127.0.0.1/a1.jpg\",\"width\":4000,\"height\":3000},"
                + "\"resolutions\":[{\"url\":\"http://127.0.0.1/a1-108.jpg\",\"width\":108,\"height\":81},"
                + "{\"url\":\"http://127.0.0.1/a1-640.jpg\",\"width\":640,\"height\":480}]}},"
                + "\"not a photo\","
                + "{\"id\":\"a2\",\"preview\":{\"resolutions\":[7]}},"
                + "{\"id\":\"a3\",\"title\":\"No preview\"}]"));
        assertEquals(2, photos.getTotalItems());
        Photo photo = photos.getPhotos().get(0);
        assertEquals("Fjord", photo.getTitle());
        assertEquals(12, photo.getVotes());
        assertEquals("p1", photo.getImageId());
        // The source image has index -1, while each resolution takes its position in the array, so
        // the 640 one is index 1.
        assertEquals(-1, photo.getImage().getIndex());
        assertEquals(4000, photo.getImage().getWidth());
        assertEquals(1, photo.getPreviews().get(1).getIndex());
        assertEquals("http://127.0.0.1/a1-640.jpg", photo.getPreviews().get(1).getUrl());
        Photo bare = photos.getPhotos().get(1);
        assertEquals("a3", bare.getId());
        // An entry without a preview is kept, with an image whose URL is null and an empty list of
        // previews.
        assertNull(bare.getImage().getUrl());
        assertEquals(0, bare.getPreviews().size());
    }
}
