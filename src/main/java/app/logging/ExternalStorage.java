/*
 * Reports whether primary external storage is mounted with read and write access.
 */
package app.logging;

public class ExternalStorage 
{
  public static boolean isExternalStorageMounted() {
	  
      return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
  }
}
