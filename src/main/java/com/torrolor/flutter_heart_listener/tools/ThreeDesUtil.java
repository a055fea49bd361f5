/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, and writes the
 * ciphertext as Base64 with "+" and "/" swapped for "." and "_". The key and the fixed IV are
 * static fields shared by every caller. getInstance and setSecretKey overwrite them, and encode
 * and decode read them on each call, so a change applies to all later calls. encode adds a marker
 * byte and a random 8-byte IV before the ciphertext. decode tells this format from the older
 * fixed-IV format by byte length alone. Errors are printed; encode then returns null and decode
 * returns the restored input.
 */
package com.torrolor.flutter_heart_listener.tools;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ThreeDesUtil {

    /**
     * 密钥
     */
    private static String secretKey = "REPLACE_WITH_3DES_SECRET_KEY_PLACEHOLDER";
    /**
     * 向量（旧消息解密用；新消息每条随机生成）
     */
    private static String iv = "convince";
    /**
     * 加解密统一使用的编码方式
     */
    private final static String encoding = "utf-8";

    /**
     * Holds the single instance. The instance has no fields of its own, so every caller works
     * against the same static key and IV.
     */
    static ThreeDesUtil desUtil;

    private ThreeDesUtil() {

    }

    /**
     * A null argument leaves the current static value unchanged.
     */
    private ThreeDesUtil(String secretKey, String iv) {
        if (secretKey != null) {
            ThreeDesUtil.secretKey = secretKey;
        }
        if (iv != null) {
            ThreeDesUtil.iv = iv;
        }
    }

    public static ThreeDesUtil getInstance() {
        if (desUtil == null) {
            desUtil = new ThreeDesUtil();
        }
        return desUtil;
    }

    /**
     * On later calls the existing instance is returned, but non-null arguments still replace the
     * static key and IV, so they take effect either way.
     */
    public static ThreeDesUtil getInstance(String secretKey, String iv) {
        if (desUtil == null) {
            desUtil = new ThreeDesUtil(secretKey, iv);
        } else {
            if (secretKey != null) {
                ThreeDesUtil.secretKey = secretKey;
            }
            if (iv != null) {
                ThreeDesUtil.iv = iv;
            }
        }
        return desUtil;
    }

    /**
     * 描述 : 设置密钥和偏移量
     */
    public static void setSecretKey(String secretKey, String iv) {
        if (secretKey != null) {
            ThreeDesUtil.secretKey = secretKey;
        }
        if (iv != null) {
            ThreeDesUtil.iv = iv;
        }
    }

    /**
     * 描述 : 加密文本（标记字节 + 随机向量 + 密文；Base64 结果中 "+" 换成 "."，"/" 换成 "_"）
     */
    public static String encode(String text) {
        // Blank or whitespace-only input returns null instead of ciphertext.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            // DESedeKeySpec reads the first 24 bytes of the key in the platform default charset. A
            // shorter key throws, which is caught, so the method returns null.
            DESedeKeySpec dks = new DESedeKeySpec(secretKey.getBytes());
            SecretKeyFactory factory = SecretKeyFactory.getInstance("desede");
            SecretKey secretKey = factory.generateSecret(dks);
            if (secretKey == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            // A 9-byte header: index 0 is set to the marker 1 and indices 1 to 8 keep their random
            // values as the IV.
            byte[] out = new byte[9];
            new SecureRandom().nextBytes(out);
            out[0] = 1;
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(out, 1, 8));
            // PKCS5 padding rounds the body up to a multiple of 8; for example, 5 bytes of text
            // become 8 and 8 bytes become 16.
            byte[] body = cipher.doFinal(text.getBytes(encoding));
            // Grows the array to the header plus the body and copies the body after byte 9. The
            // total is 9 + 8k bytes, so length % 8 is 1; for example, an 8-byte body gives 17
            // bytes. decode relies on this to recognise the format.
            out = Arrays.copyOf(out, 9 + body.length);
            System.arraycopy(body, 0, out, 9, body.length);
            String base64 = Base64.encode(out);
            if (base64 == null) {
                return null;
            }
            // replaceAll takes a regex, so "+" must be escaped. The output then contains neither
            // "+" nor "/"; "=" padding is kept.
            return base64.replaceAll("\\+", ".").replaceAll("/", "_");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 描述 : 解密方法，失败时返回还原字符后的输入；长度为 8 的倍数的是固定向量的旧消息
     */
    public static String decode(String srcText) {
        if (srcText == null || srcText.trim().length() == 0) {
            return null;
        }
        // Reverses encode's swap. This restored text, not srcText, is what the catch block
        // returns.
        String text = srcText.replaceAll("\\.", "+").replaceAll("_", "/");
        try {
            DESedeKeySpec dks = new DESedeKeySpec(secretKey.getBytes());
            SecretKeyFactory factory = SecretKeyFactory.getInstance("desede");
            SecretKey secretKey = factory.generateSecret(dks);
            if (secretKey == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            byte[] in = Base64.decode(text);
            // Older messages are bare ciphertext, so their length is a multiple of 8; newer ones
            // carry the 9-byte header. For example, 24 bytes gives skip 0 and 25 bytes gives skip
            // 9. The marker byte itself is never checked; only the length decides.
            int skip = in.length % 8 == 1 ? 9 : 0;
            // The fixed IV must encode to exactly 8 bytes for DESede CBC, or init throws and the
            // restored input is returned.
            IvParameterSpec ips = skip == 0 ? new IvParameterSpec(iv.getBytes()) : new IvParameterSpec(in, 1, 8);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ips);
            // Decrypts from skip to the end. A wrong key or damaged data usually fails the padding
            // check and lands in the catch block.
            byte[] bOut = cipher.doFinal(in, skip, in.length - skip);
            return new String(bOut, encoding);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed decryption returns text rather than null, so callers see the restored input
            // and cannot tell it apart from a real result by type.
            return text;
        }
    }

    /**
     * Decodes one fixed string with the current static key and IV and prints the result, or the
     * restored input if decryption fails.
     */
    public static void main(String[] args) {
        System.out.println(decode("943LO_80lMkgzu6DIiiUBgDT92XTBkVeOirTM7E3xXww7bP3.IsaIzywJLat 3aF9Q4QmpyEeSV92cHqgNqJUpmmuic_Tck5lREkZ.Ees39LZbK8tSzz6SrGI qCcBHwktgTIt5CEyvYnl4Mhsd.yI_jYx.38ypHwbz64lWUsL2M5YqdRHVPJ. C82AQzQ6DvjQxUczI3xsMUOnySRA1sf26jrrS4LqpimQArKZkLvlvC0r9ttu IOERdnVLBvWreB7BREvvX39f9WVXLRGfp219hcakLqEo9iDb5MkC2OY44U4N gRYloBK3NTeX3tca9QEkehPQr235by3I_4EG5lzzMAVCHf_yB7I90XlQbKf6 iHLDv96bDV1G.8WQnef0oFY5ZXXlzAzk0Tyrv4GYvRlMM4UnJffhuprXs0bF zUkPF62FCUIboHsNP3r434Tchz35YVfnYbfL5YBABExGejKWWEdvotQ8WtJW DnZSIKwW9G7KKY_kWDUp8jCTlfFwbQqaxe5Rh9uM.KATTi6XbCcRVQ_Uv1vX 9y.VmeRvciYLRreCRaU3I44d3PQpvKOfIGBrXK_CwTmpfONSZ7GmrD7zGd.. y14.92UfzzSCeCnRH7ExJWo.sqaYrqmsUDX5yl4lpKIa5xhOHoAbWswZ1OGZ gSFLk1NZWcn4_vpcJgPvxYiNeTTiKbTivl_ForBfCgSHx4B9QECYWZ5R42Vr d3.n7lVY_ofXE_5.U4sjF0fdak14_bgmVZowOWeW5AjhHKt1dgq_.d80MPwv hrH0l2A.fDuoVfi.rV2KncgL.SXq6ITzvOHhv2qM6EVs6UzuS1PufdUTM61f YlXUNj8Vt4EHkq6kX8N_xyPQAqZfd8WypWfAHUso9WdoDgUIQrUcF4irMJne tzNCpb3eQtDHjE5Km.MAb3_o_chGPMi7G__wY78THN9Uv83ayDhwRhNNR1.r a4bxT5yKUcUHnQKB7LKw.AAypvCuckLUpHP1RswYFULEIRENQ6bN2hLw0WE8 g7laODCyVkQjD5c7y1yqusiBddSDoEjTsleYDVU18A_jBbdrRh324lGH5xoi 0xSJAQa1DmigvcTwNoscXdXEQRn7kvJKbMzEvWPaztakYIw.g5AIQG_.m6PO TS_KVwUCCkevDJstRBXqDqaa_gfaao1QH2vPQ89n1M0aHIdSkmHsVwGbEq2n GBVPj6t5fPomRuTU.V7RHNui4cPVXQV_qhFC_bUN_hI7Ctmt_OtfcKwVAVij 09EvPWtRMoBbMXoQNgX5wwYiTKG6eGqvWrumJPPyPZD3uPP5CCI5Fvc4sBtu 7VMV6sRHZyDa09.ZW0RmNbfNjsPQS9loQNhoziFT60L65iXy.IOmszOeGcmv q6rXBdVLE4MPjyZglebXIwmeDcQbsV.qmTJIbFL_Ux6fWkQYlmJJ2c5xYLFI dErA8vSmRzbtvd66p5Uq6F9VjaI0Ia3NO6EzHVxq1.fz6J69pRg7BFNJTCTJ cf1Vdqq9gzds_b2P2A0M46WYOFqG_k5qftJ2oxy.fvIKTKcl_00vIEPNfM0u i_PY47HZhhfuaW0URTYrSvjLfiEJiLSAi7BLDyCds174Aysi8i9jvmC65rF1 E4FqkAtROnwTNw0H8HjRAIapFz7V9fMTJSf.QTuMgqWxV9A6X1lW0Kfl3EV6 QZD0eV55qR89_SrItO_D0Hs7ZWBpQ7vbU17BaU0fyWwGbNpQPQD12ejqbKSH ZZ_WwlP6ld7Lttzxb65xORG0LvJm_EjsdLkrfGmiTjHEaJNQtijU4O6Fvmhw 1qx137C81Rbkkf5hTgwPBZYetjznMGWqmCdwZHYLq_LRTlUOtCxESOrHERGo wRz36mbEH.cXn0GHdU0Z6WX.T307Qs6xPBAhf.Ymw1RwVw6USURa4oxsZINQ nO9mrSpiMe.omE5kw5fZkWXnTKe_Ko1cUSQpMl0HyFFWxvi.k3Rx7Q2hiWNa qqbmls0LdICfwFEqbud2EEHniNKbrXDralF73LwP3ofK.kFG.E5uBefj_ssz z5pbVzJ9xTwrpzRRx0u088BT.HRVbqz4O3P2HxojY_HB3QtEHsaUmcHa7cey b4OulVb1j4cXUYgw24ZImaHis.O5WqAgwKZfI_H_GfnbONHv4mJrzPZF0mhd c96tqYu.Mq1wcM53di.oX7GtSuQDMSGw.6Fm4piZ8XkDOldIkYsyanjPFVXk ev4TAWAy07uCSIPaCn3RvIFIeQlj6t7v0nGjOBWg3Del7R3nE2CvQwdstS16 7_CWcH_blb2_sjkX6dKWhAVbfZkXw10Xd8qYTDpKkHCsLJ1149Lh_C.W13bc rhDjameP1yBRXw9emlLz12xqecV78uQhbJKgZF7FLTEzgl4xL2qOcuZWhPnK A2rBjBXVw1i3M2xc.d1ky69TFCjsQkOWeQ4Uw47m39Q8vliM4MVbglu7sjTV utRjY3u5_bX_HADSk4M7HlAOaBb.MATY2u10tS5AU8ng85xJFIV6oVGytC0b 1oXTJWCJlk9O8VGXy4EwgnH_6MJGZNqlqQIHcs02NI7UGwYfneFdLICn_bNa kGNRpGYUdEpEWHKlsHXDL.xYTdlUdqG1sXbXNcWtr_6A42uo4uPtID.46jHx eZaKcisLsiJTwGfBzx2V0Q1IaKy5mxeIZGWDdn0Kj256XocG.TqPA9Pl0B.4 OYqpbuplLx7nA1ploxG5.DtQCjtyOmgKOdj2AYeSQkfUTKmU4sLiAvEfdxdH eu_5VJBnSqjM24pwxfJMaqgb0ncWzc89cjM_9UPoYRx7cK6Dgh1aGGBpe2Hg hc.xuTqCgpJX3vpcVG70l8C6OM1zEK38MWCt_bEAIxp5BhE0lQTim7h46Ntl i9.If7I0iGByYcIWb7d81SjugktE6LUfSWNRYk8V_wAq7kWGCEwqIGGgHqsk ePj4Ad_qHS912E8ssoaAcDlrNZ_C8whpFmr9Rub8BqIsZVj10cNmoGQQq0CU hLj8bcNx6qtG1M890jbEidOINsQXXu7MRkSPvuNI.e.9VsgywckcO_AvdHsE mrblJx97G8XMpNt8fvbXPYJTyh9ECT_KF3KVd5dJgWd5VrkdBZC5iRqU7pRx WMQDjUqRhuLVjdpo.mxGC4t2Cj66e3cXh27FVxe3Ly7Zh5Ko0D87XlNYNrdZ cyh01LfPGcwke.ocxE.MlClB8P_I8vCb2T.B2UfBGewDPHnlP7f.YanLVnZT buoWbi8PmVHax_ms1hwj5fyr8OFYXE2lTvZfQIca9y9eBWsUg5euCPR8doD1 cxujwEQ_e9j8MAeQlnKfK_y3iMAVd3QpwLrURbD_Nd3VsyixmpQbUwSo5WUu jefndPEuAY0n5W27O29ALSdx.8t_BeIWwDRhkoYcLb28jk0Cyu5bccTJ2lN8 Om0P99wszDP1Voif4OWPNGd6lH4Vgs.kt75.Dg2ch1FnBoaAj.xyhzfuojrS 3Kq9cYMh.T1NrfR9C6m2fr9JuGj3_5bnNnf5wTMCIZTMGxMacDI9.0lu7CdF mDzrZPdJA5LH0Av4luYivseI_UWZPaFHHod3fW5yaV.1QSuEsYQs.mQEMflW OuoLkfwY1kqV7CzSL8.9sieE4Sl1lcXTQf7mfn9_Kc6pj.tdy03yFEndiEQk .lpnKFEgaXmpxYXAFVurIkrtR0fpks6QoRi.mfow9HiAxoFwD8qfFKsy1F2E v2jjWnmLmMoxDw=="));
    }
}
