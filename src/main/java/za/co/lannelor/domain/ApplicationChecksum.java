/*
 * Keeps one user's key pair as fifteen text parts, with a plain getter and setter for each part.
 * Two static helpers rebuild the keys: getPublicKey and getPrivateKey read the parts through the
 * getters and join them in a fixed order. The order in which the parts are filled and the order in
 * which they are joined must stay the same, or the rebuilt text will not match. Nothing here
 * checks that the parts are set before they are joined.
 */
package za.co.lannelor.domain;

/**
 * Per-user key pair stored in fifteen parts. The private key is split over check 1, 3, 5, 7, 8,
 * 9, 10, 11, 13 and 14, the public key over check 2, 4, 6, 12 and 15, in the order
 * LicenceUtil.buildCheckSum fills them.
 */
public class ApplicationChecksum {
    public int userId;
    /**
     * Starts at 0, unlike the -2 default of updated in the other domain types, and nothing in this
     * class changes it.
     */
    public long updated;
    /**
     * The parts are public, so they can be written directly as well as through the setters. The
     * static helpers see either kind of write, because the getters only return the fields.
     */
    public String check1;
    public String check2;
    public String check3;
    public String check4;
    public String check5;
    public String check6;
    public String check7;
    public String check8;
    public String check9;
    public String check10;
    public String check11;
    public String check12;
    public String check13;
    public String check14;
    public String check15;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getCheck1() {
        return check1;
    }

    public void setCheck1(String check1) {
        this.check1 = check1;
    }

    public String getCheck2() {
        return check2;
    }

    public void setCheck2(String check2) {
        this.check2 = check2;
    }

    public String getCheck3() {
        return check3;
    }

    public void setCheck3(String check3) {
        this.check3 = check3;
    }

    public String getCheck4() {
        return check4;
    }

    public void setCheck4(String check4) {
        this.check4 = check4;
    }

    public String getCheck5() {
        return check5;
    }

    public void setCheck5(String check5) {
        this.check5 = check5;
    }

    public String getCheck6() {
        return check6;
    }

    public void setCheck6(String check6) {
        this.check6 = check6;
    }

    public String getCheck7() {
        return check7;
    }

    public void setCheck7(String check7) {
        this.check7 = check7;
    }

    public String getCheck8() {
        return check8;
    }

    public void setCheck8(String check8) {
        this.check8 = check8;
    }

    public String getCheck9() {
        return check9;
    }

    public void setCheck9(String check9) {
        this.check9 = check9;
    }

    public String getCheck10() {
        return check10;
    }

    public void setCheck10(String check10) {
        this.check10 = check10;
    }

    public String getCheck11() {
        return check11;
    }

    public void setCheck11(String check11) {
        this.check11 = check11;
    }

    public String getCheck12() {
        return check12;
    }

    public void setCheck12(String check12) {
        this.check12 = check12;
    }

    public String getCheck13() {
        return check13;
    }

    public void setCheck13(String check13) {
        this.check13 = check13;
    }

    public String getCheck14() {
        return check14;
    }

    public void setCheck14(String check14) {
        this.check14 = check14;
    }

    public String getCheck15() {
        return check15;
    }

    public void setCheck15(String check15) {
        this.check15 = check15;
    }

    /**
     * Joins the public key parts back into the Base64 text they were split from.
     */
    public static String getPublicKey(ApplicationChecksum checksum) {
        // Joins check2, check4, check6, check12 and check15 in that order; for example, the parts
        // "ab", "cd", "ef", "gh", "ij" give "abcdefghij". Java string concatenation joins a part
        // left null as the text "null", and a null checksum throws NullPointerException.
        return checksum.getCheck2() + checksum.getCheck4() + checksum.getCheck6()
                + checksum.getCheck12() + checksum.getCheck15();
    }

    /**
     * Joins the private key parts back into the Base64 text they were split from.
     */
    public static String getPrivateKey(ApplicationChecksum checksum) {
        // Takes the ten remaining parts and skips check12 between check11 and check13, because
        // check12 belongs to the public key. As in getPublicKey, a null part adds the text "null"
        // to the result.
        return checksum.getCheck1() + checksum.getCheck3() + checksum.getCheck5()
                + checksum.getCheck7() + checksum.getCheck8() + checksum.getCheck9()
                + checksum.getCheck10() + checksum.getCheck11() + checksum.getCheck13()
                + checksum.getCheck14();
    }
}
