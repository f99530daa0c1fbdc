/*
 * Checks the API client against the data that Fixture.setUp provides, with Fixture.tearDown after
 * each test: a filtered and paged photo listing, a single photo with its image bytes, user lookups
 * and the flow of a logged-in account, and a login with a wrong password.
 */
package eu.chainfire.firepaper.fivehundredpx.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import eu.chainfire.firepaper.fivehundredpx.Fixture;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APITest {
    @Before
    public void setUp() throws Exception {
        Fixture.setUp();
    }

    @After
    public void tearDown() throws Exception {
        Fixture.tearDown();
    }

    @Test
    public void photosPhotoAndBinary() throws Exception {
        API api = new API();
        // Asks for the editors feature limited to two categories, two results per page, page two,
        // with image sizes 2 and 2048; six matching items at two per page give the three pages
        // asserted below.
        Photos photos = api.getPhotos(new Photos.Builder().feature(Photos.Feature.Editors)
                .only(new Photo.Category[] { Photo.Category.Landscapes, Photo.Category.Nature })
                .resultsPerPage(2).page(2).imageSizes(new int[] { 2, 2048 }));
        assertEquals(2, photos.getCurrentPage());
        assertEquals(3, photos.getTotalPages());
        assertEquals(6, photos.getTotalItems());
        assertEquals(4010, photos.getPhotos().get(0).getId());
        // The second image entry carries size 2048, the second size requested.
        assertEquals(2048, photos.getPhotos().get(0).getImages().get(1).getSize());

        Photo photo = api.getPhoto(4002);
        assertEquals("Pine ridge", photo.getName());
        assertEquals("Bob Reed", photo.getUser().getFullname());
        assertEquals(Photo.Category.Nature, photo.getCategory());
        assertEquals(1520, photo.getTimesViewed());
        // getBinaryUrl is static and returns the bytes at the URL, which ImageIO decodes to check
        // that the first image is a picture 280 pixels high.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(API.getBinaryUrl(photo.getImages().get(0).getUrl())));
        assertEquals(280, image.getHeight());
        // An unknown id gives null rather than an exception.
        assertNull(api.getPhoto(9999));
    }

    @Test
    public void loginUserAndFlow() throws Exception {
        // After logging in with these credentials, the no-argument getUser returns this account.
        API api = new API("alice", "alice-pw");
        assertEquals("Alice Moss", api.getUser().getFullname());
        assertEquals(2, api.getUser(new User.Builder().username("bob")).getId());
        assertEquals("carol", api.getUser(new User.Builder().email("carol@example.org")).getUsername());
        Flow flow = api.getFlow();
        assertEquals(3, flow.getGroups().size());
        assertEquals(Flow.Action.Favorited, flow.getGroups().get(0).getAction());
        assertEquals("bob", flow.getGroups().get(0).getActor().getUsername());
        assertEquals(4005, flow.getGroups().get(0).getPhotos().get(1).getId());
    }

    @Test
    public void failedLoginThrows() {
        // A wrong password gives a null token, and the constructor taking the same credentials is
        // expected to throw NullPointerException.
        assertNull(API.accessToken("alice", "wrong"));
        try {
            new API("alice", "wrong");
            fail();
        } catch (NullPointerException e) {
        }
    }
}
