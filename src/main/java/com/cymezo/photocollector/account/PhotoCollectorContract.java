/*
 * Holds the contract between an account view and the code that drives it. ResultCallback receives
 * typed credentials. MainView is told to show loading, errors, a missing network or loaded data.
 * AccountInfo, SpecDesc and SpecParam are immutable value classes that MainView.showData receives
 * together in one call. Each sets every field once in its constructor, exposes it through a
 * getter, and bases equals and hashCode on all fields, so instances with equal values compare
 * equal and hash alike. Classes nested in an interface are implicitly static, so they are built
 * without any outer instance.
 */
package com.cymezo.photocollector.account;

import kotlin.jvm.internal.Intrinsics;

public interface PhotoCollectorContract {
    /**
     * Implementations receive both strings by position, so swapping the arguments at a call site
     * still compiles but mixes the two values up.
     */
    interface ResultCallback {
        /**
         * Takes the typed account and password, in that order.
         */
        void onResult(String account, String pwd);
    }

    /**
     * Operations a view must offer. setLoading takes true to show the indicator and false to hide
     * it. showData delivers the account and both spec objects at once rather than in separate
     * calls.
     */
    interface MainView {
        void showServerError();

        void setLoading(boolean show);

        void showData(AccountInfo accountInfo, SpecDesc specDesc, SpecParam specParam);

        void showNoNetwork();

        void showError(String message);
    }

    /**
     * Immutable holder of a collector's ids, names and organisation ids. Any string field may be
     * null, and toString, equals and hashCode all accept that.
     */
    public final class AccountInfo {
        private final String appTitle;
        private final long collectorId;
        private final String collectorName;
        private final String collectorAccount;
        private final String defaultIdCodeBeginning;
        private final long mainOrgId;
        private final long subOrgId;
        private final String subOrgName;

        /**
         * The parameter order differs from the field declaration order; for example, appTitle is
         * the fourth argument here, so positional callers must follow this signature.
         */
        public AccountInfo(long collectorId, String collectorAccount, String collectorName, String appTitle, long mainOrgId, long subOrgId, String subOrgName, String defaultIdCodeBeginning) {
            this.collectorId = collectorId;
            this.collectorAccount = collectorAccount;
            this.collectorName = collectorName;
            this.appTitle = appTitle;
            this.mainOrgId = mainOrgId;
            this.subOrgId = subOrgId;
            this.subOrgName = subOrgName;
            this.defaultIdCodeBeginning = defaultIdCodeBeginning;
        }

        public final long getCollectorId() {
            return this.collectorId;
        }

        public final String getCollectorAccount() {
            return this.collectorAccount;
        }

        public final String getCollectorName() {
            return this.collectorName;
        }

        public final String getAppTitle() {
            return this.appTitle;
        }

        public final long getMainOrgId() {
            return this.mainOrgId;
        }

        public final long getSubOrgId() {
            return this.subOrgId;
        }

        public final String getSubOrgName() {
            return this.subOrgName;
        }

        public final String getDefaultIdCodeBeginning() {
            return this.defaultIdCodeBeginning;
        }

        public String toString() {
            return "AccountInfo(collectorId=" + this.collectorId + ", collectorAccount=" + this.collectorAccount + ", collectorName=" + this.collectorName + ", appTitle=" + this.appTitle + ", mainOrgId=" + this.mainOrgId + ", subOrgId=" + this.subOrgId + ", subOrgName=" + this.subOrgName + ", defaultIdCodeBeginning=" + this.defaultIdCodeBeginning + ")";
        }

        /**
         * Folds each field into a running total as result = (result + fieldHash) * 31, in the same
         * order that equals compares them. A long contributes its high and low 32 bits XORed
         * together, and a null string contributes 0. Example: collectorId 5 gives 5, so the total
         * starts at 5 * 31 = 155.
         */
        public int hashCode() {
            long id = this.collectorId;
            int result = ((int) (id ^ (id >> 32))) * 31;
            String account = this.collectorAccount;
            int i = 0;
            result = (result + (account != null ? account.hashCode() : 0)) * 31;
            String name = this.collectorName;
            result = (result + (name != null ? name.hashCode() : 0)) * 31;
            String title = this.appTitle;
            result = (result + (title != null ? title.hashCode() : 0)) * 31;
            long mainOrg = this.mainOrgId;
            result = (result + ((int) (mainOrg ^ (mainOrg >> 32)))) * 31;
            long subOrg = this.subOrgId;
            result = (result + ((int) (subOrg ^ (subOrg >> 32)))) * 31;
            String subOrgLabel = this.subOrgName;
            result = (result + (subOrgLabel != null ? subOrgLabel.hashCode() : 0)) * 31;
            // The last field is added without a final multiply; i stays 0 when that field is null.
            String idCodeBeginning = this.defaultIdCodeBeginning;
            if (idCodeBeginning != null) {
                i = idCodeBeginning.hashCode();
            }
            return result + i;
        }

        /**
         * Returns true at once for the same reference, and false for null or any other type.
         * Otherwise it compares ids with == and strings through Intrinsics.areEqual, which treats
         * two nulls as equal and otherwise calls equals.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (!(other instanceof AccountInfo)) {
                    return false;
                }
                AccountInfo accountInfo = (AccountInfo) other;
                // The && chain stops at the first field that differs, so later fields are not
                // compared.
                return (this.collectorId == accountInfo.collectorId) && Intrinsics.areEqual(this.collectorAccount, accountInfo.collectorAccount) && Intrinsics.areEqual(this.collectorName, accountInfo.collectorName) && Intrinsics.areEqual(this.appTitle, accountInfo.appTitle) && (this.mainOrgId == accountInfo.mainOrgId) && (this.subOrgId == accountInfo.subOrgId) && Intrinsics.areEqual(this.subOrgName, accountInfo.subOrgName) && Intrinsics.areEqual(this.defaultIdCodeBeginning, accountInfo.defaultIdCodeBeginning);
            }
            return true;
        }
    }

    /**
     * Immutable image parameters: pixel width and height, ratio and background colour text, a file
     * size range, and ppi. The values are stored exactly as passed, and nothing here checks that
     * fileMinSize <= fileMaxSize or that sizes are positive.
     */
    public final class SpecParam {
        private final int width;
        private final int height;
        /**
         * Kept as a single string; no parsing happens in this class.
         */
        private final String ratios;
        private final String bgColor;
        private final int fileMinSize;
        private final int fileMaxSize;
        private final int ppi;

        public SpecParam(int width, int height, String ratios, String bgColor, int fileMinSize, int fileMaxSize, int ppi) {
            this.width = width;
            this.height = height;
            this.ratios = ratios;
            this.bgColor = bgColor;
            this.fileMinSize = fileMinSize;
            this.fileMaxSize = fileMaxSize;
            this.ppi = ppi;
        }

        public final int getWidth() {
            return this.width;
        }

        public final int getHeight() {
            return this.height;
        }

        public final String getRatios() {
            return this.ratios;
        }

        public final String getBgColor() {
            return this.bgColor;
        }

        public final int getFileMinSize() {
            return this.fileMinSize;
        }

        public final int getFileMaxSize() {
            return this.fileMaxSize;
        }

        public final int getPpi() {
            return this.ppi;
        }

        public String toString() {
            return "SpecParam(width=" + this.width + ", height=" + this.height + ", ratios=" + this.ratios + ", bgColor=" + this.bgColor + ", fileMinSize=" + this.fileMinSize + ", fileMaxSize=" + this.fileMaxSize + ", ppi=" + this.ppi + ")";
        }

        /**
         * Example: width 2, height 3, null strings and zero for the other ints gives (2*31+3)*31 =
         * 2015, then 62465 after the null ratios, then 62465 * 31 * 31 * 31 = 1,860,894,815.
         */
        public int hashCode() {
            int result = ((this.width * 31) + this.height) * 31;
            String ratioText = this.ratios;
            int i = 0;
            result = (result + (ratioText != null ? ratioText.hashCode() : 0)) * 31;
            String color = this.bgColor;
            if (color != null) {
                i = color.hashCode();
            }
            // The colour hash, or 0 when null, is added before the three int fields are folded in.
            // Each int adds its value directly, and ppi is added last without a multiply.
            return ((((((result + i) * 31) + this.fileMinSize) * 31) + this.fileMaxSize) * 31) + this.ppi;
        }

        /**
         * Same pattern as AccountInfo.equals, over all seven fields; ints are compared with == and
         * strings null-safely.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (!(other instanceof SpecParam)) {
                    return false;
                }
                SpecParam specParam = (SpecParam) other;
                return (this.width == specParam.width) && (this.height == specParam.height) && Intrinsics.areEqual(this.ratios, specParam.ratios) && Intrinsics.areEqual(this.bgColor, specParam.bgColor) && (this.fileMinSize == specParam.fileMinSize) && (this.fileMaxSize == specParam.fileMaxSize) && (this.ppi == specParam.ppi);
            }
            return true;
        }
    }

    /**
     * Immutable set of display texts for one spec, identified by specId. Each text is stored as
     * given and may be null.
     */
    public final class SpecDesc {
        private final long specId;
        private final String specName;
        private final String printSizeDesc;
        private final String pixelSizeDesc;
        private final String fileSizeDesc;
        private final String solutionDesc;
        private final String bgColorDesc;
        private final String otherInfoDesc;

        public SpecDesc(long specId, String specName, String printSizeDesc, String pixelSizeDesc, String fileSizeDesc, String solutionDesc, String bgColorDesc, String otherInfoDesc) {
            this.specId = specId;
            this.specName = specName;
            this.printSizeDesc = printSizeDesc;
            this.pixelSizeDesc = pixelSizeDesc;
            this.fileSizeDesc = fileSizeDesc;
            this.solutionDesc = solutionDesc;
            this.bgColorDesc = bgColorDesc;
            this.otherInfoDesc = otherInfoDesc;
        }

        public final long getSpecId() {
            return this.specId;
        }

        public final String getSpecName() {
            return this.specName;
        }

        public final String getPrintSizeDesc() {
            return this.printSizeDesc;
        }

        public final String getPixelSizeDesc() {
            return this.pixelSizeDesc;
        }

        public final String getFileSizeDesc() {
            return this.fileSizeDesc;
        }

        public final String getSolutionDesc() {
            return this.solutionDesc;
        }

        public final String getBgColorDesc() {
            return this.bgColorDesc;
        }

        public final String getOtherInfoDesc() {
            return this.otherInfoDesc;
        }

        public String toString() {
            return "SpecDesc(specId=" + this.specId + ", specName=" + this.specName + ", printSizeDesc=" + this.printSizeDesc + ", pixelSizeDesc=" + this.pixelSizeDesc + ", fileSizeDesc=" + this.fileSizeDesc + ", solutionDesc=" + this.solutionDesc + ", bgColorDesc=" + this.bgColorDesc + ", otherInfoDesc=" + this.otherInfoDesc + ")";
        }

        /**
         * Same scheme as AccountInfo.hashCode: specId seeds the total, each description adds its
         * hash (or 0 if null) and is then multiplied by 31, and otherInfoDesc is added last
         * without a multiply.
         */
        public int hashCode() {
            long id = this.specId;
            int result = ((int) (id ^ (id >> 32))) * 31;
            String name = this.specName;
            int i = 0;
            result = (result + (name != null ? name.hashCode() : 0)) * 31;
            String printSize = this.printSizeDesc;
            result = (result + (printSize != null ? printSize.hashCode() : 0)) * 31;
            String pixelSize = this.pixelSizeDesc;
            result = (result + (pixelSize != null ? pixelSize.hashCode() : 0)) * 31;
            String fileSize = this.fileSizeDesc;
            result = (result + (fileSize != null ? fileSize.hashCode() : 0)) * 31;
            String solution = this.solutionDesc;
            result = (result + (solution != null ? solution.hashCode() : 0)) * 31;
            String bgColor = this.bgColorDesc;
            result = (result + (bgColor != null ? bgColor.hashCode() : 0)) * 31;
            String otherInfo = this.otherInfoDesc;
            if (otherInfo != null) {
                i = otherInfo.hashCode();
            }
            return result + i;
        }

        /**
         * Equal only when specId and all seven strings match, with null matching only null.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (!(other instanceof SpecDesc)) {
                    return false;
                }
                SpecDesc specDesc = (SpecDesc) other;
                return (this.specId == specDesc.specId) && Intrinsics.areEqual(this.specName, specDesc.specName) && Intrinsics.areEqual(this.printSizeDesc, specDesc.printSizeDesc) && Intrinsics.areEqual(this.pixelSizeDesc, specDesc.pixelSizeDesc) && Intrinsics.areEqual(this.fileSizeDesc, specDesc.fileSizeDesc) && Intrinsics.areEqual(this.solutionDesc, specDesc.solutionDesc) && Intrinsics.areEqual(this.bgColorDesc, specDesc.bgColorDesc) && Intrinsics.areEqual(this.otherInfoDesc, specDesc.otherInfoDesc);
            }
            return true;
        }
    }
}
