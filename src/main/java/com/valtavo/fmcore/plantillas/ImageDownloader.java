/*
 * Loads images into views through an on-disk cache directory, and keeps that cache in step with a
 * list held in Config. setImageCache and setInstalacionesImageCache each start an AsyncTask. Its
 * onPreExecute builds the cache path from Config.ruta_images_cache plus the file name. Its
 * doInBackground looks for a stored .png, .jpg or .gif with getFile, and otherwise calls
 * downloadImg for each extension in turn. Its onPostExecute resolves the stored extension with
 * getExt and decodes the file into the view. updateCache walks that list on a plain thread to
 * delete or re-download files. isInCache is checked before each download write and each delete.
 */
package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.valtavo.utils.Functions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader {
    /**
     * Same as the five-argument overload, with no animation.
     */
    public static void setImageCache(String url, String filename, View view, int factorCompresion) {
        setImageCache(url, filename, view, factorCompresion, null);
    }

    /*
     * Version sobrecargada con animación
     */
    public static void setImageCache(final String url, final String filename, final View view, final int factorCompresion, final Animation animation) {
        Functions.myLog("setImageCache => " + url);
        // Local task class capturing the final parameters. rutaInterna, vb and showAnim carry
        // state from one callback to the next within a single execution.
        final class DescargarYMostrar extends AsyncTask<View, Void, Void> {

            String rutaInterna = "";
            private View vb = null;
            /**
             * True only when this run had to download, so an image already on disk appears without
             * the animation.
             */
            private boolean showAnim = false;

            @Override
            protected Void doInBackground(View... params) {
                // With a null filename vb stays null, so onPostExecute touches no view.
                if (filename != null) {
                    vb = params[0];
                    // rutaInterna was set in onPreExecute, which AsyncTask runs on the UI thread
                    // before this method.
                    File f = getFile(rutaInterna);
                    // When no variant exists it tries .png, then .jpg, then .gif, stopping at the
                    // first downloadImg that returns true.
                    if (!f.exists()) {
                        showAnim = true; // Mostraremos la animación si se trata de una descarga
                        // El archivo no existe
                        if (!downloadImg(url, rutaInterna, ".png")) {
                            if (!downloadImg(url, rutaInterna, ".jpg")) {
                                downloadImg(url, rutaInterna, ".gif");
                            }
                        }
                    } else {
                        showAnim = false;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Runs after the background step, so getExt finds whichever variant is now on
                // disk. For "logo" with only logo.jpg stored this gives "logo.jpg"; a name already
                // ending in an extension is left unchanged.
                rutaInterna += getExt(rutaInterna);

                if (vb != null) {
                    // The animation is attached only for freshly downloaded images.
                    if (animation != null && showAnim) {
                        vb.setAnimation(animation);
                    }
                    if (vb instanceof ImageView) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(rutaInterna, opt); // hacamos esto para calcular la compresion necesaria
                        // calculateInSampleSize gets the outWidth/outHeight from the bounds pass
                        // and the view's layout width and height. BitmapFactory keeps one of every
                        // inSampleSize pixels in each direction, so 2 decodes a 1000x800 file as
                        // 500x400.
                        opt.inSampleSize = Functions.calculateInSampleSize(opt, vb.getLayoutParams().width, vb.getLayoutParams().height);

                        // Ahora SI vamos a intentar crear el bitmap con la compresión que sabemos necesitamos
                        opt.inJustDecodeBounds = false;
                        opt.inPurgeable = true; // Esto es para que puede alojar si memoria acorta mas la imagen, o se ralle.
                        SoftReference<Bitmap> sfBm = null;
                        try {
                            sfBm = new SoftReference<Bitmap>(BitmapFactory.decodeFile(rutaInterna, opt)); // Atrapamos la excepción especial, por si ocurre.
                        } catch (OutOfMemoryError ooe) {
                            ooe.printStackTrace();
                        }
                        // sfBm stays null only when decodeFile threw OutOfMemoryError, which is
                        // the one case that paints the black colour resource.
                        if (sfBm != null) {
                            ((ImageView) vb).setImageBitmap(sfBm.get());
                        } else {
                            ((ImageView) vb).setImageResource(android.R.color.black);
                        }
                    } else {
                        // Views other than ImageView get the same two-pass decode, but the bitmap
                        // becomes the background drawable rather than the image content.
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(rutaInterna, opt); // hacamos esto para calcular la compresion necesaria
                        opt.inSampleSize = Functions.calculateInSampleSize(opt, vb.getLayoutParams().width, vb.getLayoutParams().height);

                        // Ahora SI vamos a intentar crear el bitmap con la compresión que sabemos necesitamos
                        opt.inJustDecodeBounds = false;
                        opt.inPurgeable = true; // Esto es para que puede alojar si memoria acorta mas la imagen, o se ralle.
                        SoftReference<Bitmap> sfBm = null;
                        try {
                            sfBm = new SoftReference<Bitmap>(BitmapFactory.decodeFile(rutaInterna, opt)); // Atrapamos la excepción especial, por si ocurre.
                        } catch (OutOfMemoryError ooe) {
                            ooe.printStackTrace();
                        }
                        if (sfBm != null) {
                            vb.setBackgroundDrawable(new BitmapDrawable(sfBm.get()));
                        } else {
                            vb.setBackgroundResource(android.R.color.black);
                        }
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                try {
                    // Runs on the UI thread before doInBackground, so the directory is in place
                    // before any download writes into it.
                    new File(Config.ruta_images_cache).mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The path carries no extension unless filename does; getFile and getExt add it
                // later.
                rutaInterna = Config.ruta_images_cache + filename;

                Functions.myLog("onPreExecute: " + rutaInterna);
            }
        }

        // execute hands the view over as params[0]. Each call starts a separate task, so for two
        // calls on one view the task that finishes last sets the image.
        new DescargarYMostrar().execute(view);
    }

    /**
     * Returns the file to test for a cached copy. A path ending in .png, .jpg or .gif is used as
     * is. Otherwise it returns the first existing variant in the order .png, .jpg, .gif. When none
     * exists it returns the .gif path, whose exists() is false, so the caller downloads. For
     * "/cache/x" with only x.jpg stored the result is "/cache/x.jpg".
     */
    static File getFile(String rutaInterna) {
        File f;
        if (rutaInterna.endsWith(".png") || rutaInterna.endsWith(".jpg") || rutaInterna.endsWith(".gif")) {
            f = new File(rutaInterna);
        } else {
            // Esta linea es para saber que archivo comprobar si existe
            f = new File(rutaInterna + ".png");
            if (!f.exists()) {
                f = new File(rutaInterna + ".jpg");
                if (!f.exists()) {
                    f = new File(rutaInterna + ".gif");
                    if (f.exists()) {

                    }
                }
            }
        }
        return f; // El archivo definitivo que comprobaremos para ver si hay que descargar o no.
    }

    /**
     * Returns the extension to append to a bare path, probing in the same order as getFile. Yields
     * "" when the path already has an extension or when no variant is on disk.
     */
    static String getExt(String rutaInterna) {
        String ext = "";
        if (!isExt(rutaInterna)) {
            File f = new File(rutaInterna + ".png");
            if (f.exists()) {
                ext = ".png";
            } else {
                f = new File(rutaInterna + ".jpg");
                if (f.exists()) {
                    ext = ".jpg";
                } else {
                    f = new File(rutaInterna + ".gif");
                    if (f.exists()) {
                        ext = ".gif";
                    }
                }
            }
        }
        return ext;
    }

    /**
     * Overload without animation.
     */
    public static void setCaraCamiseta(View cara, View camiseta, String nombreCara, String nombreCamiseta, int idEquipoReal) {
        setCaraCamiseta(cara, camiseta, nombreCara, nombreCamiseta, idEquipoReal, null);
    }

    /**
     * Both views are cast to ImageView, so any other view type throws ClassCastException. When
     * Coorporativos.isCoorporativo(idEquipoReal) is false, the face URL and cache name are both
     * "default", so all such players share one file. When true, it fetches "r_" + nombreCara and
     * caches it as nombreCara. The shirt always comes from "oficial_" + nombreCamiseta, cached as
     * nombreCamiseta.
     */
    public static void setCaraCamiseta(View cara, View camiseta, String nombreCara, String nombreCamiseta, int idEquipoReal, Animation animation) {
        // Cara del jugador
        ImageDownloader.setImageCache(Config.config_cdn_base_url + Config.config_img_jug +
                        (Coorporativos.isCoorporativo(idEquipoReal) ? "r_" + nombreCara : "default"),
                (!Coorporativos.isCoorporativo(idEquipoReal) ? "default" : nombreCara), (ImageView) cara, 1, animation);

        // Camiseta del equipo
        ImageDownloader.setImageCache(Config.config_cdn_base_url + Config.config_img_jug + "oficial_" + nombreCamiseta, nombreCamiseta, (ImageView) camiseta, 1, animation);
    }

    /**
     * Same download flow as setImageCache. It differs only in onPostExecute: ImageView targets are
     * decoded at full size with a density setting, and other views decode inside a posted
     * Runnable.
     */
    public static void setInstalacionesImageCache(final String url, final String filename, final View view, final int factorCompresion, final Animation animation,
                                                  final int densidad) {
        Functions.myLog("setImageCache => " + url);
        final class DescargarYMostrar extends AsyncTask<View, Void, Void> {

            String rutaInterna = "";
            private View vb = null;
            private boolean showAnim = false;

            @Override
            protected Void doInBackground(View... params) {
                if (filename != null) {
                    vb = params[0];
                    File f = getFile(rutaInterna);
                    // Same order as setImageCache: .png, then .jpg, then .gif, only when no
                    // variant is stored.
                    if (!f.exists()) {
                        showAnim = true; // Mostraremos la animación si se trata de una descarga
                        // El archivo no existe
                        if (!downloadImg(url, rutaInterna, ".png")) {
                            if (!downloadImg(url, rutaInterna, ".jpg")) {
                                downloadImg(url, rutaInterna, ".gif");
                            }
                        }
                    } else {
                        showAnim = false;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                rutaInterna += getExt(rutaInterna);
                if (vb != null) {
                    if (animation != null && showAnim) {
                        vb.setAnimation(animation);
                    }
                    if (vb instanceof ImageView) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        // inDensity and inTargetDensity share the value densidad, giving a scale
                        // ratio of 1, so BitmapFactory does not resize for screen density. No
                        // inSampleSize is set, so the image decodes at full resolution.
                        opt.inScaled = true;
                        opt.inTargetDensity = densidad;
                        opt.inDensity = densidad;
                        BitmapFactory.decodeFile(rutaInterna, opt);
                        opt.inJustDecodeBounds = false;
                        opt.inPurgeable = true; // Esto es para que puede alojar si memoria acorta mas la imagen, o se ralle.
                        SoftReference<Bitmap> sfBm = null;
                        try {
                            sfBm = new SoftReference<Bitmap>(BitmapFactory.decodeFile(rutaInterna, opt)); // Atrapamos la excepción especial, por si ocurre.
                        } catch (OutOfMemoryError ooe) {
                            ooe.printStackTrace();
                        }
                        // Falls back to black both on OutOfMemoryError and when decodeFile returns
                        // null, as it does when no readable file is at rutaInterna.
                        if (sfBm != null && sfBm.get() != null) {
                            ((ImageView) vb).setImageBitmap(sfBm.get());
                            // Logs the decoded size, for example "512x256" under the tag "Img".
                            Functions.myLog("Img", sfBm.get().getWidth() + "x" + sfBm.get().getHeight());
                        } else {
                            ((ImageView) vb).setImageResource(android.R.color.black);
                        }
                    } else {
                        final View fvb = vb;
                        // The decode is queued with post and runs later on the UI thread, after
                        // work already queued there. It reads rutaInterna at that moment.
                        fvb.post(new Runnable() {
                            @Override
                            public void run() {
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(rutaInterna, opt); // hacamos esto para calcular la compresion necesaria
                                opt.inSampleSize = Functions.calculateInSampleSize(opt, fvb.getLayoutParams().width, fvb.getLayoutParams().height);

                                // Ahora SI vamos a intentar crear el bitmap con la compresión que sabemos necesitamos
                                opt.inJustDecodeBounds = false;
                                opt.inPurgeable = true; // Esto es para que puede alojar si memoria acorta mas la imagen, o se ralle.
                                SoftReference<Bitmap> sfBm = null;
                                try {
                                    sfBm = new SoftReference<Bitmap>(BitmapFactory.decodeFile(rutaInterna, opt)); // Atrapamos la excepción especial, por si ocurre.
                                } catch (OutOfMemoryError ooe) {
                                    ooe.printStackTrace();
                                }
                                if (sfBm != null && sfBm.get() != null) {
                                    fvb.setBackgroundDrawable(new BitmapDrawable(sfBm.get()));
                                } else {
                                    fvb.setBackgroundResource(android.R.color.black);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                try {
                    new File(Config.ruta_images_cache).mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same path rule as setImageCache: no extension unless filename has one.
                rutaInterna = Config.ruta_images_cache + filename;

                Functions.myLog("onPreExecute: " + rutaInterna);
            }
        }

        new DescargarYMostrar().execute(view);
    }

    /**
     * Downloads url into the cache and returns true on success. If url already ends in .png, .jpg
     * or .gif, it is fetched as is and written to rutaInterna unchanged; otherwise extension is
     * appended to both. For ".../r_abc" with ".png" it fetches ".../r_abc.png" into rutaInterna +
     * ".png". It returns false without any request when the target lies outside the cache
     * directory, and also returns false on a malformed URL or an I/O error.
     */
    static boolean downloadImg(String url, String rutaInterna, String extension) {
        InputStream input = null;
        boolean status = true;

        // Comprobar extensión
        boolean addExt = !isExt(url);

        Functions.myLog("IMG", "Para intentar descargar imagen: " + url + (addExt ? extension : ""));
        if (!isInCache(rutaInterna + (!addExt ? "" : extension))) {
            return false;
        }
        try {
            // The file is only created after openStream succeeds. A request that fails to open, or
            // to copy the whole body, leaves no file behind.
            URL urlL = new URL(url + (addExt ? extension : ""));

            input = urlL.openStream();
            // FileOutputStream truncates an existing file, so a successful download replaces the
            // cached copy.
            OutputStream output = new FileOutputStream(rutaInterna + (!addExt ? "" : extension));
            try {
                byte[] buffer = new byte[2048];

                int bytesRead = 0;
                // read returns -1 only at end of stream; a 0 writes nothing and the loop
                // continues.
                while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                // A copy cut short is removed, so it is not taken for a cached image.
                new File(rutaInterna + (!addExt ? "" : extension)).delete();
                // Rethrown so the outer catch sets status to false.
                throw e;
            } finally {
                // Closed whether the copy finished or failed.
                output.close();
            }
        } catch (MalformedURLException e) {
            status = false;
            e.printStackTrace();
        } catch (IOException e) {
            status = false;
            e.printStackTrace();
        } finally {

            // input is null when the URL was malformed or openStream failed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * Returns the string stored under "fechaUpdate", or "0000-00-00" when none has been saved.
     */
    public static String getFechaUpdate(Context cxt) {
        return PreferenceManager.getDefaultSharedPreferences(cxt).getString("fechaUpdate", "0000-00-00");
    }

    /**
     * Ignores null or empty values, so this method never clears the stored string. commit writes
     * synchronously; when called from updateCache it runs on that background thread.
     */
    public static void setFechaUpdate(Context cxt, String fecha) {
        if (fecha != null && !fecha.isEmpty() && !fecha.equals("")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cxt);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("fechaUpdate", fecha);
            editor.commit();
        }
    }

    /**
     * Runs on a new thread, keeping file I/O and downloads off the caller's thread. Nothing
     * happens unless both Config.config_fecha_listado_imagenes and Config.config_listado_imagenes
     * are non-empty. The date is saved before any entry is processed, so it is stored even if
     * later entries fail.
     */
    public static void updateCache(final Context cxt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Config.config_fecha_listado_imagenes != null && !Config.config_fecha_listado_imagenes.isEmpty()
                        && Config.config_listado_imagenes != null && !Config.config_listado_imagenes.isEmpty()) {
                    setFechaUpdate(cxt, Config.config_fecha_listado_imagenes);
                    // Cada entrada es "nombre:accion", con accion 0 = borrar y 1 = descargar
                    String[] imgs = Config.config_listado_imagenes.split(",");
                    // For "escudo:1,fondo.jpg:0" the first entry fetches escudo with .png, .jpg or
                    // .gif into the cache, and the second deletes fondo.jpg from it. Actions other
                    // than "0" and "1" are ignored, and any ":" parts after the second are not
                    // read.
                    for (String s : imgs) {
                        String[] img = s.split(":");
                        // An entry without its action is skipped, and the rest of the list still runs.
                        if (img == null || img.length < 2) {
                            continue;
                        }
                        String rutaInterna = Config.ruta_images_cache + img[0];
                        // Names that resolve outside the cache, such as ones climbing out with
                        // "../", are logged and skipped.
                        if (!isInCache(rutaInterna)) {
                            Functions.myLog("Gestor Im\u00e1genes", "Ruta fuera de la cach\u00e9: " + img[0]);
                            continue;
                        }
                        if (img[1].equals("0")) {
                            // A name without extension deletes the variant that the cache holds.
                            File f = getFile(rutaInterna);
                            // delete returns false when the file is missing, including the .gif
                            // path that getFile returns when no variant exists.
                            if (f.delete()) {
                                Functions.myLog("Gestor Im\u00e1genes", "Fichero borrado: " + f);
                            } else {
                                Functions.myLog("Gestor Im\u00e1genes", "Fichero no borrado: " + f);
                            }
                        } else if (img[1].equals("1")) {
                            String urlS = Config.config_cdn_base_url + img[0];
                            Functions.myLog("Gestor Im\u00e1genes", "Url: " + urlS);
                            // The first extension that downloads wins and overwrites any cached
                            // copy; if all three fail, nothing is logged here.
                            if (downloadImg(urlS, rutaInterna, ".png")) {
                                Functions.myLog("Gestor Im\u00e1genes", "Imagen descargada de: " + urlS);
                            } else if (downloadImg(urlS, rutaInterna, ".jpg")) {
                                Functions.myLog("Gestor Im\u00e1genes", "Imagen descargada de: " + urlS);
                            } else if (downloadImg(urlS, rutaInterna, ".gif")) {
                                Functions.myLog("Gestor Im\u00e1genes", "Imagen descargada de: " + urlS);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * endsWith is case-sensitive, so "X.PNG" does not count as having an extension.
     */
    private static boolean isExt(String s) {
        return s.endsWith(".png") || s.endsWith(".jpg") || s.endsWith(".gif");
    }

    /**
     * Compares canonical paths, which resolve "." and "..", and requires the target to start with
     * the cache path plus a separator. With cache "/data/img", "/data/img/a.png" passes, while
     * "/data/img2/a.png" and "/data/img" itself fail. An IOException while resolving counts as
     * outside.
     */
    private static boolean isInCache(String ruta) {
        try {
            String base = new File(Config.ruta_images_cache).getCanonicalPath();
            String destino = new File(ruta).getCanonicalPath();
            String prefijo = base.endsWith(File.separator) ? base : base + File.separator;
            return destino.startsWith(prefijo);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
