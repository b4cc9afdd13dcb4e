/*
 * Wraps the Firebase callable functions the device uses. Each public method first calls
 * ensureInitialized to refresh the shared static state. When isLinked (read from
 * SettingsStore.isDemo) is true, the method answers locally; otherwise it sends a map of short
 * underscore keys, plus a fixed _k_ marker, to a named callable. The reply is read as a map whose
 * "code" entry is parsed as an integer, where 0 means success, and the result is routed to one of
 * the nested callback interfaces. Transport or parsing problems become the failure callback, and
 * listParents also uses a flag to refuse overlapping list requests.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.common.SettingsStore;
import com.pelrelio.sync.ParentData;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Classe para facilitar o acesso às funções Firebase associadas ao aparelho
 * É dessa classe que partem as solicitações de leitura ou escrita para o Firebase
 */

public class DeviceApi {
    /**
     * Created lazily by ensureInitialized for the us-central1 region on the first request and
     * reused by every later one.
     */
    private static FirebaseFunctions functions;
    /**
     * Receives the demo email whenever ensureInitialized sees isLinked true, and listParents hands
     * it to ParentList.setListDemo. When isLinked is false it keeps its last value, starting from
     * an empty string.
     */
    private static String deviceToken = "";
    /**
     * Recomputed from SettingsStore.isDemo() on each ensureInitialized call, so it is only current
     * right after that call. When true, the public methods answer locally instead of calling
     * Firebase.
     */
    private static boolean isLinked;
    /**
     * True while a listParents request is pending. A second listParents call in that time returns
     * at once and its callback is never invoked.
     */
    private static boolean listing;

    /**
     * Notifica dispositivos no módulo parent
     * @param c: Contexto da aplicação
     * @param serial: Serial do aparelho que está enviando a notificação
     * @param deviceName: Nome identificador do aparelho registrado
     * @param members: Array de chaves com dispositivos membros da rede para os quais a notificação será enviada
     * @param callback: Callback para ações de sucesso ou falha na execução
     */
    public static void notifyMembers(Context c, String serial, String deviceName, ArrayList<String> members, final ActionCallback callback) {
        // Must run before the check below: it creates the functions client and refreshes isLinked.
        ensureInitialized(c);
        // In local mode nothing is sent and the caller simply gets onFailure.
        if(isLinked) callback.onFailure();
        else {
            // _n_ carries the sender's serial, _d_ the device name and _m_ the member key list,
            // and _k_ is sent empty.
            Map<String, Object> data = new HashMap<>();
            data.put("_n_", serial);
            data.put("_d_", deviceName);
            data.put("_m_", members);
            data.put("_k_", "");
            // The call is asynchronous, so this method returns before any callback fires. Because
            // continueWith is given no executor, then() runs on the main thread.
            functions.getHttpsCallable("").call(data)
                    .continueWith(
                            new Continuation<HttpsCallableResult, String>() {
                                @Override
                                public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    // This default is returned whenever no valid reply code can be
                                    // read.
                                    String code = "5";
                                    try {
                                        // getResult() throws if the call failed, and the cast or
                                        // the "code" lookup throws if the reply is not a map or
                                        // has no code. Each of these cases lands in the catch
                                        // below.
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        code = result.get("code").toString();
                                        // Example: a reply {code: 0} gives "0" and onSuccess, and
                                        // {code: 2} gives onFailure. A code whose text is not an
                                        // integer, such as "0.0", makes parseInt throw and ends in
                                        // onFailure with "5".
                                        int ret = Integer.parseInt(code);
                                        if(ret != 0) callback.onFailure();
                                        else callback.onSuccess();
                                    } catch (Exception ex) {
                                        // Exceptions thrown by the callback's own onSuccess or
                                        // onFailure are also caught here and lead to an onFailure
                                        // call.
                                        callback.onFailure();
                                        return "5";
                                    }
                                    // The string becomes the continuation task's result. The
                                    // listener below checks only whether that task succeeded, not
                                    // its value.
                                    return code;
                                }
                            }
                    ).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        // then() catches every Exception and returns normally, so this reports
                        // onFailure only for a failure that escapes the continuation itself.
                        if (!task.isSuccessful()) callback.onFailure();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Promove um novo admin no módulo parent
     * @param c: Contexto da aplicação
     * @param userId: Identificador único do novo administrador
     * @param serial: Serial do antigo administrador
     * @param pin: Código de PIN para ser definido para o novo administrador
     * @param callback: Callback para ações de sucesso ou falha na execução
     */
    public static void changeAdmin(Context c, String serial, String code, String userId, int pin, final ActionCallback callback) {
        // Refreshes isLinked before it is read, as in notifyMembers.
        ensureInitialized(c);
        // Local mode refuses admin changes without contacting the server.
        if(isLinked) callback.onFailure();
        else {
            Map<String, Object> data = new HashMap<>();
            // _s_ is the serial argument, _u_ the new admin id, _c_ the code argument and _k_ the
            // fixed marker for change_admin.
            data.put("_s_", serial);
            data.put("_k_", "CHANGE_ADMIN_KEY");
            data.put("_u_", userId);
            // The int PIN is sent as decimal text, so 4821 becomes "4821".
            data.put("_p_", ""+pin);
            data.put("_c_", code);
            // Replies are handled as in notifyMembers: code 0 calls onSuccess, and any other code
            // or any error calls onFailure.
            functions.getHttpsCallable("change_admin").call(data)
                    .continueWith(
                            new Continuation<HttpsCallableResult, String>() {
                                @Override
                                public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    // This local code shadows the method's code parameter. From
                                    // here on it holds the reply code, not the value that was sent
                                    // as _c_.
                                    String code = "5";
                                    try {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        code = result.get("code").toString();
                                        int ret = Integer.parseInt(code);
                                        if(ret != 0) callback.onFailure();
                                        else callback.onSuccess();
                                    } catch (Exception ex) {
                                        callback.onFailure();
                                        return "5";
                                    }
                                    return code;
                                }
                            }
                    ).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        // Reached only for failures that escape then(), as in notifyMembers.
                        if (!task.isSuccessful()) callback.onFailure();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Altera código de PIN de um membro Parent no Firebase
     * @param c: Contexto da aplicação
     * @param code: Código enviado como PIN
     * @param callback: Callback para ações de sucesso ou falha na execução
     */
    public static void changePin(Context c, String code, final ActionCallback callback) {
        // Refreshes isLinked, which decides whether the request is sent at all.
        ensureInitialized(c);
        // Local mode refuses the PIN change with onFailure.
        if(isLinked) callback.onFailure();
        else {
            Map<String, Object> data = new HashMap<>();
            // Only the new PIN text and the fixed marker are sent, with no serial or device key in
            // the payload.
            data.put("_p_", code);
            data.put("_k_", "CHANGE_PIN_KEY");
            functions.getHttpsCallable("change_pin_par").call(data)
                    .continueWith(
                            new Continuation<HttpsCallableResult, String>() {
                                @Override
                                public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    // As in changeAdmin, this variable shadows the parameter; the
                                    // PIN was already put into the map above.
                                    String code = "5";
                                    try {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        code = result.get("code").toString();
                                        int ret = Integer.parseInt(code);
                                        if(ret != 0) callback.onFailure();
                                        else callback.onSuccess();
                                    } catch (Exception ex) {
                                        callback.onFailure();
                                        return "5";
                                    }
                                    return code;
                                }
                            }
                    ).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        if (!task.isSuccessful()) callback.onFailure();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Registra um novo administrador no Firebase
     * @param c: Contexto da aplicação
     * @param email: Email do usuário
     * @param password: Senha de login
     * @param serial: Código serial do aparelho
     * @param callback: Callback para ações de sucesso ou falha na execução
     */
    public static void registerUser(Context c, String email, String password, String serial, final RegisterCallback callback) {
        // Refreshes isLinked before the mode check.
        ensureInitialized(c);
        // Local mode reports onError, which is RegisterCallback's catch-all handler.
        if(isLinked) callback.onError();
        else {
            Map<String, Object> data = new HashMap<>();
            // The email, password and serial are sent as _e_, _p_ and _s_, together with the
            // REG_USER_KEY marker.
            data.put("_e_", email);
            data.put("_p_", password);
            data.put("_s_", serial);
            data.put("_k_", "REG_USER_KEY");
            functions.getHttpsCallable("reg_user").call(data)
                    .continueWith(
                            new Continuation<HttpsCallableResult, String>() {
                                @Override
                                public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    String code = "5";
                                    try {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        code = result.get("code").toString();
                                        int ret = Integer.parseInt(code);
                                        // Codes 0 to 4 each have their own handler. For example, a
                                        // reply {code: 3} calls onCode3 and the continuation
                                        // returns "3", while 7 or -1 fall to the default branch
                                        // and call onError.
                                        switch(ret) {
                                            case 0:
                                                callback.onSuccess();
                                                break;
                                            case 1:
                                                callback.onCode1();
                                                break;
                                            case 2:
                                                callback.onCode2();
                                                break;
                                            case 3:
                                                callback.onCode3();
                                                break;
                                            case 4:
                                                callback.onCode4();
                                                break;
                                            default:
                                                callback.onError();
                                        }
                                    } catch (Exception ex) {
                                        // Failed calls, missing or non-integer codes and
                                        // exceptions thrown by the handlers all end here as
                                        // onError with "5".
                                        callback.onError();
                                        return "5";
                                    }
                                    return code;
                                }
                            }
                    ).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        // Only failures that escape then() reach this point, and they are reported
                        // through onError.
                        if (!task.isSuccessful()) callback.onError();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Notifica o dispositivo informado
     * @param c: Contexto da aplicação
     * @param deviceKey: Chave do aparelho que deve ser notificado
     * @param callback: Callback para ações de sucesso ou falha na execução
     */
    public static void notifyDevice(Context c, String deviceKey, final ActionCallback callback) {
        // Refreshes isLinked before the mode check.
        ensureInitialized(c);
        // Local mode refuses with onFailure.
        if(isLinked) callback.onFailure();
        else {
            Map<String, Object> data = new HashMap<>();
            // Only the target device key is sent, under _d_, and _k_ is empty as in notifyMembers.
            data.put("_d_", deviceKey);
            data.put("_k_", "");
            // Reply handling is the same as in notifyMembers.
            functions.getHttpsCallable("").call(data)
                    .continueWith(
                            new Continuation<HttpsCallableResult, String>() {
                                @Override
                                public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    String code = "5";
                                    try {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        code = result.get("code").toString();
                                        int ret = Integer.parseInt(code);
                                        // Only code 0 counts as a delivered notification.
                                        if(ret != 0) callback.onFailure();
                                        else callback.onSuccess();
                                    } catch (Exception ex) {
                                        callback.onFailure();
                                        return "5";
                                    }
                                    return code;
                                }
                            }
                    ).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        if (!task.isSuccessful()) callback.onFailure();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Registra o aparelho com o código serial informado
     * @param c: Contexto da aplicação
     * @param serial: Código serial do aparelho
     * @param callback: Callback para ações de sucesso ou falha na execução
     */
    public static void registerDevice(Context c, String serial, final RegisterCallback callback) {
        // Refreshes isLinked, which here chooses between local registration and the reg_device
        // call.
        ensureInitialized(c);
        // In local mode registration never reaches Firebase; the serial is compared with the fixed
        // value below instead.
        if(isLinked) {
            // Runs before the serial check, so it happens even when the serial is then rejected.
            SyncUtils.init(c);
            // Em modo demo apenas o serial de demonstração é aceito
            if(serial.equals("x00000000000000000000000000000000")) {
                // initUserNode receives the caller's RegisterCallback and so decides which handler
                // fires. It is given the application context rather than c.
                UserProfileSync.initUserNode(c.getApplicationContext(), callback);
            }
            else callback.onError();
        }
        else {
            Map<String, Object> data = new HashMap<>();
            // Sends the serial to reg_device together with the REG_DEVICE_KEY marker.
            data.put("_s_", serial);
            data.put("_k_", "REG_DEVICE_KEY");
            functions.getHttpsCallable("reg_device").call(data)
                    .continueWith(
                            new Continuation<HttpsCallableResult, String>() {
                                @Override
                                public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    String code = "5";
                                    try {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        code = result.get("code").toString();
                                        int ret = Integer.parseInt(code);
                                        // Uses the same code table as registerUser: 0 is success,
                                        // 1 to 4 go to their own handlers, and any other code goes
                                        // to onError.
                                        switch (ret) {
                                            case 0:
                                                callback.onSuccess();
                                                break;
                                            case 1:
                                                callback.onCode1();
                                                break;
                                            case 2:
                                                callback.onCode2();
                                                break;
                                            case 3:
                                                callback.onCode3();
                                                break;
                                            case 4:
                                                callback.onCode4();
                                                break;
                                            default:
                                                callback.onError();
                                        }
                                    } catch (Exception ex) {
                                        // Unreadable replies and failed calls end as onError with
                                        // "5", as in registerUser.
                                        callback.onError();
                                        return "5";
                                    }
                                    return code;
                                }
                            }
                    ).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        if (!task.isSuccessful()) callback.onError();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Desvincula um aparelho informado do Firebase
     * @param c: Contexto da aplicação
     * @param serial: Código serial que representa o aparelho
     * @param mustReset: Define se será solicitado o reset das configurações do aparelho
     * @param userName: Nome de usuário opcional, enviado apenas quando não vazio
     * @param doForce: Solicita a remoção forçada
     * @param extraReq: Envia a indicação adicional de requisição
     * @param callback: Callback para ações de sucesso ou falha na execução
     */
    public static void unlinkDevice(Context c, String serial, boolean mustReset, String userName, boolean doForce, boolean extraReq, final ActionCallback callback) {
        // Refreshes isLinked before the mode check.
        ensureInitialized(c);
        // In local mode only the fixed serial is accepted, and removal is handed to
        // UserProfileSync.removeUserNode, which reports to the callback. Any other serial gets
        // onFailure.
        if(isLinked) {
            if(serial.equals("x00000000000000000000000000000000")) UserProfileSync.removeUserNode(c, callback);
            else callback.onFailure();
        }
        else {
            // Optional entries are added only when set, so the server sees a missing key rather
            // than a false or empty value.
            Map<String, Object> data = new HashMap<>();
            data.put("_s_", serial);
            // _r_ is always present: "dr" when a reset is requested and "0" otherwise.
            data.put("_r_", mustReset ? "dr" : "0");
            // userName must not be null, because equals would throw before any request is made. An
            // empty name leaves _u_ out.
            if(!userName.equals("")) data.put("_u_", userName);
            // For example, doForce=true with extraReq=false sends _f_="force" and no _v_.
            if(doForce) data.put("_f_", "force");
            if(extraReq) data.put("_v_", "dp");
            data.put("_k_", "UNLINK_DEVICE_KEY");
            // Reply handling is the same as in notifyMembers.
            functions.getHttpsCallable("unlink_device").call(data)
                    .continueWith(
                            new Continuation<HttpsCallableResult, String>() {
                                @Override
                                public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    String code = "5";
                                    try {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        code = result.get("code").toString();
                                        int ret = Integer.parseInt(code);
                                        if (ret != 0) callback.onFailure();
                                        else callback.onSuccess();
                                    } catch (Exception ex) {
                                        // Any exception here, including one thrown by the callback
                                        // itself, ends as onFailure.
                                        callback.onFailure();
                                        return "5";
                                    }
                                    return code;
                                }
                            }
                    ).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        if (!task.isSuccessful()) callback.onFailure();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Inicializa o acesso ao Firebase e carrega o estado de demonstração
     * @param c: Contexto da aplicação
     */
    private static void ensureInitialized(Context c) {
        // The client is built only on the first call; later calls reuse it.
        if(functions == null) functions = FirebaseFunctions.getInstance("us-central1");
        // Settings are read on every call, so a mode change in SettingsStore takes effect on the
        // next request.
        SettingsStore settings = SettingsStore.getInstance(c);
        isLinked = settings.isDemo();
        // deviceToken changes only in local mode; otherwise it keeps its previous value.
        if(isLinked) deviceToken = settings.getDemoEmail();
    }

    /**
     * Solicita a lista de famílias associadas ao aparelho cliente informado
     * @param c: Contexto da aplicação
     * @param myKey: Chave do aparelho cliente para o qual se deseja a lista
     * @param callback: Callback para processar a resposta esperada
     */
    @SuppressLint("ApplySharedPref")
    public static void listParents(final Context c, final String myKey, final ListCallback callback) {
        // Guards against overlapping requests: while one is pending, this call is dropped and its
        // callback is never invoked.
        if(listing) return;
        // Every exit path below clears this flag again: the delayed runnable, the direct local
        // branch, then(), the completion listener and the outer catch.
        listing = true;
        try {
            ensureInitialized(c);
            // Local mode builds the list from deviceToken instead of calling list_parents.
            if(isLinked) {
                ServiceManager sm = ServiceManager.getInstance(c);
                if(sm != null) {
                    // With a ServiceManager, the local list is delivered 500 ms later through
                    // postDelayed. listing stays true until then, so calls made within that window
                    // are dropped.
                    sm.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Cleared before the list is built, so an exception while building
                                // it still allows the next request.
                                listing = false;
                                ParentList pl = new ParentList(c, myKey);
                                pl.setListDemo(deviceToken);
                                // callback may be null; the list is then built but delivered to no
                                // one.
                                if(callback != null) callback.onLoaded(pl.getList());
                                ServiceManager sm = ServiceManager.getInstance(c);
                                // After delivery, checkAndNotify runs, as it does after a
                                // successful remote reply.
                                if(sm != null) sm.checkAndNotify();
                            } catch (Exception ex) { }
                        }
                    }, 500);
                }
                else {
                    // Without a ServiceManager, the same local list is delivered synchronously on
                    // the calling thread.
                    listing = false;
                    ParentList pl = new ParentList(c, myKey);
                    pl.setListDemo(deviceToken);
                    if(callback != null) callback.onLoaded(pl.getList());
                    // Errors from checkAndNotify are ignored so they cannot affect a list that was
                    // already delivered.
                    try {
                        sm = ServiceManager.getInstance(c);
                        if(sm != null) sm.checkAndNotify();
                    }
                    catch (Exception ex) { }
                }
            }
            else {
                Map<String, Object> data = new HashMap<>();
                // Remote path: the device key is sent as _s_ with the LIST_PARENTS_KEY marker.
                data.put("_s_", myKey);
                data.put("_k_", "LIST_PARENTS_KEY");
                functions.getHttpsCallable("list_parents").call(data)
                        .continueWith(new Continuation<HttpsCallableResult, String>() {
                            @Override
                            public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                String code = "5";
                                try {
                                    // Cleared as soon as a reply arrives and before parsing, so a
                                    // malformed reply cannot leave the guard set.
                                    listing = false;
                                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    code = result.get("code").toString();
                                    int ret = Integer.parseInt(code);
                                    // Regarda novamente a lista e a retorna na função de Callback
                                    switch (ret) {
                                        case 0: {
                                            // Code 0 carries the entries under "list" as a list of
                                            // maps. They are passed to
                                            // ParentList.setListFromHasMap, and the caller
                                            // receives ParentList.getList().
                                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                                            ParentList pl = new ParentList(c, myKey);
                                            pl.setListFromHasMap(list);
                                            if (callback != null) callback.onLoaded(pl.getList());
                                            break;
                                        }
                                        // Code 4 is treated as an empty result, not a failure. An
                                        // empty list goes through the same ParentList steps, so
                                        // onLoaded still fires.
                                        case 4: {
                                            ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                                            ParentList pl = new ParentList(c, myKey);
                                            pl.setListFromHasMap(list);
                                            if (callback != null) callback.onLoaded(pl.getList());
                                            break;
                                        }
                                        // Any other code reports onFailure and returns early,
                                        // which skips checkAndNotify.
                                        default: {
                                            if (callback != null) callback.onFailure();
                                            return code;
                                        }
                                    }
                                    // Reached only after codes 0 and 4. Errors from checkAndNotify
                                    // are swallowed so they cannot turn a delivered list into a
                                    // failure.
                                    try {
                                        ServiceManager sm = ServiceManager.getInstance(c);
                                        if (sm != null) sm.checkAndNotify();
                                    } catch (Exception ex) {
                                    }
                                } catch (Exception ex) {
                                    // A failed call, a missing or non-integer code, or a "list"
                                    // value that is not an ArrayList ends here as onFailure with
                                    // "5".
                                    if (callback != null) callback.onFailure();
                                    return "5";
                                }
                                return code;
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                try {
                                    // Cleared a second time here; this is harmless because then()
                                    // already reset it on the normal path.
                                    listing = false;
                                    if (!task.isSuccessful()) {
                                        // Reached only when the continuation itself failed, so
                                        // then() never delivered a result.
                                        if (callback != null) callback.onFailure();
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        });
            }
        }
        catch (Exception ex) {
            // An exception before the request starts, for example from ensureInitialized, resets
            // the guard without calling the callback.
            listing = false;
        }
    }

    /**
     * Solicita a recuperação de PIN de um dado membro Parent
     * @param c: Contexto da aplicação
     * @param parentKey: Chave única do dispositivo do membro que teve o PIN esquecido
     * @param callback: Callback para processar a resposta esperada
     */
    public static void recoverPin(Context c, String parentKey, final ActionCallback callback) {
        // Refreshes isLinked before the mode check.
        ensureInitialized(c);
        // Local mode reports success at once without sending anything.
        if(isLinked) callback.onSuccess();
        else {
            Map<String, Object> data = new HashMap<>();
            data.put("_p_", parentKey);
            // Sends the default locale's three-letter ISO 639-2 language code, such as "por" for
            // Portuguese or "eng" for English.
            data.put("_l_", Locale.getDefault().getISO3Language());
            data.put("_k_", "RECOVER_PIN_KEY");
            // Reply handling is the same as in notifyMembers.
            functions.getHttpsCallable("recover_pin").call(data)
                    .continueWith(
                            new Continuation<HttpsCallableResult, String>() {
                                @Override
                                public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    String code = "5";
                                    try {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        code = result.get("code").toString();
                                        int ret = Integer.parseInt(code);
                                        if(ret != 0) callback.onFailure();
                                        else callback.onSuccess();
                                    } catch (Exception ex) {
                                        callback.onFailure();
                                        return "5";
                                    }
                                    return code;
                                }
                            }
                    ).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        if (!task.isSuccessful()) callback.onFailure();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Solicita a validação do aparelho no Firebase
     * @param c: Contexto da aplicação
     * @param mac: Identificador enviado como "_i_"
     * @param myKey: Chave do aparelho
     * @param ssid: Nome enviado como "_n_"
     * @param strength: Valor enviado como "_v_"
     * @param callback: Callback para ações de sucesso ou falha na execução
     */
    public static void validateDevice(Context c, String mac, String myKey, String ssid, int strength, final ActionCallback callback) {
        // Refreshes isLinked before the mode check.
        ensureInitialized(c);
        if(isLinked) {
            // Local mode refuses validation with onFailure.
            callback.onFailure();
        }
        else {
            Map<String, Object> data = new HashMap<>();
            // The device key travels as _s_, and mac, ssid and strength travel as _i_, _n_ and
            // _v_.
            data.put("_s_", myKey);
            data.put("_k_", "VALIDATE_DEVICE_KEY");
            data.put("_i_", mac);
            data.put("_n_", ssid);
            // strength is sent as text, so -67 becomes "-67".
            data.put("_v_", "" + strength);
            functions.getHttpsCallable("validate_device").call(data)
                    .continueWith(
                            new Continuation<HttpsCallableResult, String>() {
                                @Override
                                public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    String code = "5";
                                    try {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        code = result.get("code").toString();
                                        int ret = Integer.parseInt(code);
                                        // Only code 0 validates the device; every other code gives
                                        // onFailure.
                                        if(ret != 0) callback.onFailure();
                                        else callback.onSuccess();
                                    } catch (Exception ex) {
                                        callback.onFailure();
                                        return "5";
                                    }
                                    return code;
                                }
                            }
                    ).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        if (!task.isSuccessful()) callback.onFailure();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Callback para interface de dados de registro de novos devices
     */
    public interface RegisterCallback {
        /**
         * Called for reply code 0 from reg_user or reg_device.
         */
        void onSuccess();
        /**
         * onCode1 to onCode4 are chosen by reply codes 1 to 4 respectively, in both registerUser
         * and registerDevice.
         */
        void onCode1();
        void onCode2();
        void onCode3();
        void onCode4();
        /**
         * Also receives local-mode refusals, failed calls, unreadable replies and codes outside 0
         * to 4.
         */
        void onError();    // Erro desconhecido
    }

    /**
     * Callback para interface para simples ações
     */
    public interface ActionCallback {   // Interface para coletar ações simples
        /**
         * Called for reply code 0, or directly by recoverPin in local mode.
         */
        void onSuccess();
        /**
         * Covers non-zero codes, failed calls, unreadable replies and local-mode refusals.
         */
        void onFailure();
    }

    /**
     * Callback para receber a lista de membros Parent associados ao aparelho
     */
    public interface ListCallback {   // Interface para coletar lista de famílias associadas a um usuário
        /**
         * Receives ParentList.getList() after a code 0 or 4 reply, or the local list built from
         * deviceToken.
         */
        void onLoaded(ArrayList<ParentData> list);
        /**
         * Called for other codes and for errors in listParents, but not for a call dropped by the
         * listing guard.
         */
        void onFailure();
    }
}
