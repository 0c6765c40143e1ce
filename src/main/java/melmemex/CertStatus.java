/*
 * Holds one certificate's revocation state, a date plus an optional CRL reason code, and maps
 * codes to reason names. A non-null date alone marks it revoked. Null codes report as
 * "unspecified", and codes outside 0 to 10 or equal to 7 print their raw number.
 */
package melmemex;

import java.util.Date;

class CertStatus {

  /**
   * The index equals the reason code, so entry 7 is never returned.
   */
  static final String[] crlReasons = new String[]{"unspecified", "keyCompromise", "cACompromise", "affiliationChanged",
      "superseded", "cessationOfOperation", "certificateHold", "unknown", "removeFromCRL", "privilegeWithdrawn",
      "aACompromise"};

  static boolean isReasonCodeKnown(int reasonCode) {
    // 7 is not a known reason code
    return reasonCode >= 0 && reasonCode <= 10 && reasonCode != 7;
  }

  /**
   * For example, 7 or 11 give 0, while 5 stays 5.
   */
  static int getReason(Integer reasonCode) {
    // Handle null, negative, and unknown values gracefully
    if (reasonCode == null || !isReasonCodeKnown(reasonCode)) {
      return 0; // "unspecified" is the default
    }
    return reasonCode;
  }

  private Date revocationDate = null;
  private Integer reasonCode = null;

  boolean isRevoked() {
    return revocationDate != null;
  }

  Date getRevocationDate() {
    return revocationDate;
  }

  Integer getReasonCode() {
    return reasonCode;
  }

  int getReason() {
    return getReason(reasonCode);
  }

  String getReasonText() {
    // Code 12 yields "(unknown code: 12)", while null falls through to "unspecified".
    if (reasonCode != null && !isReasonCodeKnown(reasonCode)) {
      return "(unknown code: " + reasonCode + ")";
    }
    return crlReasons[getReason()];
  }

  void setRevoked(Date revocationDate, Integer reasonCode) {
    this.revocationDate = revocationDate;
    this.reasonCode = reasonCode;
  }

  void setUnrevoked() {
    this.revocationDate = null;
    this.reasonCode = null;
  }
}
