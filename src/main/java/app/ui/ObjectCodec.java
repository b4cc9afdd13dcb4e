package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Converts Serializable objects to and from text using Java serialization, two letters per byte.
 */
public class ObjectCodec {

    /**
     * Null or empty data returns null, not defaultObj. defaultObj is returned only when decoding
     * or reading the object fails.
     */
    public static Object deserialize(String data, Object defaultObj) throws IOException {
        if (data == null || data.length() == 0) {
            return null;
        }

        Object obj = null;
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(hexToBytes(data));
            ObjectInputStream objectIn = new ObjectInputStream(buffer);
            obj = objectIn.readObject();
        }
        catch (Exception ex) {
            obj = defaultObj;
        }
        return obj;
    }

    /**
     * A null object and any serialization failure both yield an empty string.
     */
    public static String serialize(Serializable obj) throws IOException {
        if (obj == null) {
            return "";
        }
        String serialO = "";
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(buffer);
            objectOut.writeObject(obj);
            objectOut.close();
            serialO = bytesToHex(buffer.toByteArray());
        }
        catch (Exception ex) {
            serialO = "";
        }
        return serialO;
    }

    //AUXILIAR
    public static String bytesToHex(byte[] matriz) {
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        // Example: byte 0x3C gives 'd' (3) then 'm' (12), so "dm". Byte -1 gives "pp", because the
        // & 0xf drops the sign-extended bits.
        while (i < matriz.length) {
            //cada byte lo convertimos a dos caracteres (cada uno de los 4 bits que lo forman). Los bits 0-3 se convierten en el segundo carácter (0->a, 1->b, y así consecutivamente hasta el 15->p) y los bits 4-7 se convierten en el primer caracter (0->a, 1->b, y así consecutivamente hasta el 15->p). Al primer carácter se le suma a la constante predefinida. Así, cuando se recupere el byte habrá que restarle a esta constante.
            int primerCaracter = ((matriz[i] >> 4) & 0xf) + (int)'a';
            //este es el que hay que pasar a caracter
            buffer.append((char)primerCaracter);
            int segundoCaracter = ((int)matriz[i] & 0xf) + (int)'a';
            //este es el que hay que pasar a caracter
            buffer.append((char)segundoCaracter);
            i++;
        }
        return buffer.toString();
    }

    public static byte[] hexToBytes(String texto) {
        // The input length must be even. With an odd length the charAt(i + 1) read goes past the
        // end and throws.
        byte[] arrayBytes = new byte[texto.length() / 2]; //el 2 sale de los dos caracteres por byte
        int i = 0;
        while (i < texto.length()) { //cogemos los dos dígitos y volvemos a formar un carácter
            //cogemos los dos dígitos de esta posicion y volvemos a formar el byte original
            arrayBytes[i / 2] = (byte)(char)((int)texto.charAt(i) - (int)'a' << 4);
            // Subtraction binds tighter than the shift above, so the high letter gives (c - 'a')
            // << 4. For "dm" that is 48 + 12 = 60, which is 0x3C again.
            arrayBytes[i / 2] += (byte)(char)((int)texto.charAt(i + 1) - (int)'a');
            i += 2;
        }
        return arrayBytes;
    }
}
