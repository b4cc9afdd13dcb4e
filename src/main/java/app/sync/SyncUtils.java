package app.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.pelrelio.genio.R;
import com.google.firebase.database.DataSnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Static helpers shared by the sync classes: one-time setup of shared state, typed reads that fall
 * back to a default, and a connectivity check.
 */
public class SyncUtils {

    /**
     * Created once by init.
     */
    protected static Vector<Object> pending;

    /**
     * Contexto de la aplicación.
     */
    protected static Context appContext;


    // * ************************  METODOS ***************************** *

    public static boolean init(Context context){
        // Always returns true. Repeat calls keep the first application context and the existing
        // vector.
        boolean __return = true;
        if (SyncUtils.appContext == null){
            // Only the application context is kept in this static field, never the caller's own
            // context.
            SyncUtils.appContext = context.getApplicationContext();
        }
        if (SyncUtils.pending == null){
            SyncUtils.pending = new Vector<Object>();
        }
        return __return;
    }

    /**
     * Runs the callback only when online. When offline, the no-connection message appears unless
     * callback.isSkipped() is true. Exceptions, including those from callback.execute, are
     * swallowed.
     */
    public static void runIfOnline(Context context, LoginCallback callback) {

        try {
            if (SyncUtils.isOnline(context)) {
                callback.execute();
            } else if (!callback.isSkipped()) {
                SyncUtils.showNoConnection(context);
            }
        }
        catch (Exception ex){
        }
    }


    /**
     * Función que sirve de interfaz para la librería GSON para parsear datos en JSON al tipo Map.
     *
     * @param json Json con los datos.
     * @return Retorna el json con los datos en formato Map.
     */
    public static Map<String, Object> parseMap(String json) {

        // There is no try here, unlike the getters below, so anything thrown while parsing reaches
        // the caller.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        Map<String, Object> resultados = null;
        resultados = (Map) gson.fromJson(json, new com.google.gson.reflect.TypeToken<HashMap<String, Object>>() {
        }.getType());
        return resultados;

    }


    /**
     * Función para obtener valores booleanos de una instantánea de Firebase. Es relativamente
     * segura ya que está encapsulada por un Try, devuelve un valor predeterminado en caso de que
     * haya excepción.
     *
     * @param data Instantánea de datos.
     * @param name Nombre de la celda que tiene el dato necesario.
     * @param def Valor predeterminado a retornar.
     * @return Retorna el resultado booleano.
     */
    public static boolean getBoolean(DataSnapshot data, String name, boolean def) {

        // Common pattern for these getters: def is returned when data.exists() or value.exists() is false,
        // when the value has another type, or on any exception.
        boolean res = def;

        try {
            if (data.exists()) {
                DataSnapshot value = data.child(name);
                if (value.exists()) {
                    // This is a cast, not a parse, so a text value such as "true" fails the cast
                    // and def is returned.
                    res = (Boolean)value.getValue();
                }
            }
        }
        catch (Exception ex) {
        }

        return res;

    }


    /**
     * Función para obtener números tipo double de una instantánea de Firebase. Es relativamente
     * segura ya que está encapsulada por un Try, devuelve un valor predeterminado en caso de que
     * haya excepción.
     *
     * @param data Instantánea de datos.
     * @param name Nombre de la celda que tiene el dato necesario.
     * @param def Valor predeterminado a retornar.
     * @return Retorna el resultado numérico.
     */
    public static double getDouble(DataSnapshot data, String name, double def) {

        double res = def;

        try {
            if (data.exists()) {
                DataSnapshot value = data.child(name);
                if (value.exists()) {
                    // Going through toString accepts numeric and text values alike: "1.5" gives
                    // 1.5 and "abc" gives def.
                    res = Double.parseDouble(value.getValue().toString());
                }
            }
        }
        catch (Exception ex) {
        }

        return res;

    }


    /**
     * Función para obtener números enteros de una instantánea de Firebase. Es relativamente
     * segura ya que está encapsulada por un Try, devuelve un valor predeterminado en caso de que
     * haya excepción.
     *
     * @param data Instantánea de datos.
     * @param def Valor predeterminado a retornar.
     * @return Retorna el resultado numérico.
     */
    public static int getInt(DataSnapshot data, int def) {

        int res = def;

        try {
            if (data.exists()) {
                // Reads data itself rather than a named child. Decimal text such as "3.0" fails
                // parseInt and gives def.
                res = Integer.parseInt(data.getValue().toString());
            }
        }
        catch (Exception ex) {
        }

        return res;

    }


    /**
     * Función para obtener números enteros de una instantánea de Firebase. Es relativamente
     * segura ya que está encapsulada por un Try, devuelve un valor predeterminado en caso de que
     * haya excepción.
     *
     * @param data Instantánea de datos.
     * @param name Nombre de la celda que tiene el dato necesario.
     * @param def Valor predeterminado a retornar.
     * @return Retorna el resultado numérico.
     */
    public static int getInt(DataSnapshot data, String name, int def) {

        int res = def;

        try {
            if (data.exists()) {
                DataSnapshot value = data.child(name);
                if (value.exists()) {
                    // A value beyond int range, such as 3000000000, fails parseInt and gives def.
                    res = Integer.parseInt(value.getValue().toString());
                }
            }
        }
        catch (Exception ex) {
        }

        return res;

    }


    /**
     * Función para obtener valores enteros largos de una instantánea de Firebase. Es relativamente
     * segura ya que está encapsulada por un Try, devuelve un valor predeterminado en caso de que
     * haya excepción.
     *
     * @param data Instantánea de datos.
     * @param name Nombre de la celda que tiene el dato necesario.
     * @param def Valor predeterminado a retornar.
     * @return Retorna el resultado numérico en formato long (entero largo).
     */
    public static long getLong(DataSnapshot data, String name, long def) {

        long res = def;

        try {
            if (data.exists()) {
                DataSnapshot value = data.child(name);
                if (value.exists()) {
                    // parseLong rejects decimals, so "12.0" gives def.
                    res = Long.parseLong(value.getValue().toString());
                }
            }
        }
        catch (Exception ex) {
        }

        return res;

    }


    /**
     * Función para obtener valores String de una instantánea de Firebase. Es relativamente
     * segura ya que está encapsulada por un Try, devuelve un valor predeterminado en caso de que
     * haya excepción.
     *
     * @param data Instantánea de datos.
     * @param name Nombre de la celda que tiene el dato necesario.
     * @param def Valor predeterminado a retornar.
     * @return Retorna el resultado String.
     */
    public static String getString(DataSnapshot data, String name, String def) {

        String res = def;

        try {
            if (data.exists()) {
                DataSnapshot value = data.child(name);
                if (value.exists()) {
                    res = value.getValue().toString();
                }
            }
        }
        catch (Exception ex) {
        }

        return res;

    }


    /**
     * Función para obtener valores String de una instantánea de Firebase. Es relativamente
     * segura ya que está encapsulada por un Try, devuelve un valor predeterminado en caso de que
     * haya excepción.
     *
     * @param data Instantánea de datos.
     * @param def Valor predeterminado a retornar.
     * @return Retorna el resultado String.
     */
    public static String getString(DataSnapshot data, String def) {

        String res = def;

        try {
            if (data.exists()) {
                // Reads data itself rather than a named child.
                res = data.getValue().toString();
            }
        }
        catch (Exception ex) {
        }

        return res;

    }


    /**
     * Convierte un timestamp en un objeto Date.
     * @param timestamp Timestamp de fecha a convertir.
     * @return Retorna la fecha en formato Date.
     */
    public static Date toDate(long timestamp) {

        // Milliseconds since the epoch, as Date expects. For example, 0 is 1970-01-01 00:00 UTC.
        return new Date(timestamp);

    }


    /**
     * Comprueba si el terminal está conectado a internet.
     *
     * @param context Contexto de la app.
     * @return Retorna un booleano confirmando la conexión.
     */
    public static boolean isOnline(Context context) {

        boolean online = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active.
            if (netInfo != null && netInfo.isConnected()) {
                online = true;
            }
        }
        catch(Exception ex) {
        }

        // Any exception during the lookup reads as offline.
        return online;
    }


    /**
     * Muestra un aviso de que no hay conexión a internet.
     *
     * @param context Contexto de la app.
     */
    public static void showNoConnection(Context context) {

        // Toast needs a thread with a Looper, so call this from the main thread.
        Toast.makeText(context, context.getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();

    }

}
