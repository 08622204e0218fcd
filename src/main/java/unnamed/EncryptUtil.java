/*
 * Hex-encodes the HMAC bytes into one string.
 */
package unnamed;

/**
 * 扫码登录用的设备标识：HmacSHA256(key = 服务器下发的 random, data = 设备 UUID)，小写十六进制。
 * 服务器用同一个 random 和 device 参数里的 devUUID 算出同样的值，把扫码与这条 websocket 对上。
 */
public final class EncryptUtil {

    public static String encrypt(String deviceUUID, String random) {
        StringBuilder sb = new StringBuilder();
        for (byte b : CryptoUtil.hmacSha256(random, deviceUUID)) {
            // For a byte, %02x writes two lowercase digits and treats negative bytes as unsigned,
            // so -1 becomes ff; 32 bytes give 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
