/*
 * Keeps a database cache of image URLs for each photo, keyed by idPX. Entries older than
 * ImageManager.MAX_URL_AGE_MS are replaced by a fresh API fetch. retrieve reads and prunes under
 * the database lock, fetches outside it, and then stores the result through saveFromPhoto, which
 * takes the lock again. getUrl maps a size code onto the matching URL field.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.content.Context;

import eu.chainfire.firepaper.fivehundredpx.api.API;
import eu.chainfire.firepaper.fivehundredpx.api.Photo;
import eu.chainfire.firepaper.fivehundredpx.data.Database;

/**
 * Database URL retrieval/saving
 */
public class URLManager {
    public static Database.ImageUrl retrieve(Context context, long idPX) {
        Logger.d("URLManager::retrieve[%d]", idPX);
        
        Database.Helper helper = Database.Helper.getInstance(context);
        helper.acquireLock();
        
        Database.ImageUrl iu;
        try {
            iu = Database.ImageUrl.getByIdPX(helper, idPX, null);
            if (iu != null) {
                // An entry counts as stale when its save time is more than MAX_URL_AGE_MS before
                // now. A stale entry is deleted, so a failed refetch leaves no entry at all.
                if (iu.getAddedMS() < System.currentTimeMillis() - ImageManager.MAX_URL_AGE_MS) {
                    Logger.d("URLManager::retrieve[%d]: stale", idPX);
                    Database.ImageUrl.deleteByIdPX(helper, idPX);
                    iu = null;
                } else{
                    Logger.d("URLManager::retrieve[%d]: cached", idPX);
                }
            }
        } finally {
            helper.releaseLock();
        }
        
        if (iu == null) {
            // The network fetch runs after the lock is released, so other database users are not
            // blocked while it waits.
            Logger.d("URLManager::retrieve[%d]: fetch", idPX);
            API api = new API();      
            Photo.Builder builder = new Photo.Builder();
            // Requests the same six size codes that saveFromPhoto and getUrl handle.
            builder.imageSizes(new int[] { 1, 2, 3, 4, 5, 2048 });
            Photo photo = api.getPhoto(idPX, builder);
            
            if (photo != null) {
                iu = saveFromPhoto(context, photo);
            }
        }
        
        return iu;
    }    
    
    /**
     * Reuses the existing row when there is one. Every URL field is nulled first, so sizes missing
     * from the new photo do not keep old URLs. Unknown sizes are skipped, and the save time is
     * reset so the entry counts as fresh.
     */
    public static Database.ImageUrl saveFromPhoto(Context context, Photo photo) {
        Logger.d("URLManager::save[%d]", photo.getId());
        
        Database.Helper helper = Database.Helper.getInstance(context);
        helper.acquireLock();
        try {
            Database.ImageUrl iu = Database.ImageUrl.getByIdPX(helper, photo.getId(), null);
            if (iu == null) {
                iu = new Database.ImageUrl();
                iu.setIdPX(photo.getId());
            }
            
            iu.setUrl1(null);
            iu.setUrl2(null);
            iu.setUrl3(null);
            iu.setUrl4(null);
            iu.setUrl5(null);
            iu.setUrl2048(null);
            for (Photo.Image i : photo.getImages()) {
                switch (i.getSize()) {
                    case 1: iu.setUrl1(i.getUrl()); break;
                    case 2: iu.setUrl2(i.getUrl()); break;
                    case 3: iu.setUrl3(i.getUrl()); break;
                    case 4: iu.setUrl4(i.getUrl()); break;
                    case 5: iu.setUrl5(i.getUrl()); break;
                    case 2048: iu.setUrl2048(i.getUrl()); break;
                    default: break;
                }
            }
            
            iu.setAddedMS(System.currentTimeMillis());
            
            iu.saveToDatabase(helper);
            
            return iu;
        } finally {
            helper.releaseLock();
        }
    }
    
    /**
     * Returns null when retrieve gives nothing or the size is not one of 1 to 5 or 2048.
     * Retrieving can trigger a network fetch, so this is not a cheap lookup.
     */
    public static String getUrl(Context context, long idPX, int size) {
        String url = null;

        Database.ImageUrl iu = retrieve(context, idPX);        
        if (iu != null) {
            switch (size) {
                case 1: url = iu.getUrl1(); break;
                case 2: url = iu.getUrl2(); break;
                case 3: url = iu.getUrl3(); break;
                case 4: url = iu.getUrl4(); break;
                case 5: url = iu.getUrl5(); break;
                case 2048: url = iu.getUrl2048(); break;
                default: break;
            }
        }
        
        return url;
    }
}
