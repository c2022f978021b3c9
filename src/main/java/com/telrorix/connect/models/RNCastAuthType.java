/*
 * Defines the message shapes exchanged over a custom Cast namespace for handing login details to a
 * receiver. A GetLoginDetailsMessage carries a request, and withError turns it into a LOGIN_ERROR
 * reply that keeps the same ids. OtpMessage and TokenMessage are LOGIN_DETAILS replies that carry
 * OTP or token details, each tagged with a DetailType. Every field is public and final, and each
 * constructor fixes the type tags, so a message cannot be built with a mismatched type.
 */
package com.telrorix.connect.models;

import android.text.TextUtils;

public class RNCastAuthType {

  /**
   * Namespace string in the Cast custom-channel "urn:x-cast:" form that these messages are sent
   * on.
   */
  public static final String MESSAGE_AUTH = "urn:x-cast:dice-auth";

  /**
   * Private so the class only acts as a holder for the nested types and the constant.
   */
  private RNCastAuthType() {
  }

  public enum DetailType {
    OTP,
    TOKEN
  }

  public enum MessageType {
    GET_LOGIN_DETAILS,
    LOGIN_DETAILS,
    LOGIN_ERROR
  }

  public static final class GetLoginDetailsMessage {
    public final MessageType type;
    public final String reason;
    public final String exid;
    public final int requestId;
    public final int requestIdentifier;

    public GetLoginDetailsMessage(
        MessageType type,
        String reason,
        String exid,
        int requestId,
        int requestIdentifier) {
      this.type = type;
      this.reason = reason;
      this.exid = exid;
      this.requestId = requestId;
      this.requestIdentifier = requestIdentifier;
    }

    /**
     * Copies exid and both request ids so the error reply still matches the original request; only
     * type and reason change.
     */
    public GetLoginDetailsMessage withError(String reason) {
      return new GetLoginDetailsMessage(
          MessageType.LOGIN_ERROR,
          reason,
          this.exid,
          this.requestId,
          this.requestIdentifier);
    }

    /**
     * True for a null message or for an exid that is null or zero-length, since TextUtils.isEmpty
     * covers both.
     */
    public static boolean isEmpty(GetLoginDetailsMessage info) {
      return info == null || TextUtils.isEmpty(info.exid);
    }
  }

  public static final class OtpDetails {
    public final DetailType type;
    public final String anchor;
    public final String pin;

    public OtpDetails(String anchor, String pin) {
      // The detail type is set here rather than passed in, so a receiver can tell OTP details from
      // token details by this field alone.
      this.type = DetailType.OTP;
      this.anchor = anchor;
      this.pin = pin;
    }
  }

  public static final class OtpMessage {
    public final MessageType type;
    public final OtpDetails details;
    public final String exid;
    public final int requestId;
    public final int requestIdentifier;

    public OtpMessage(OtpDetails details, String exid, int requestId, int requestIdentifier) {
      // Always LOGIN_DETAILS; the caller cannot choose another message type for a reply.
      this.type = MessageType.LOGIN_DETAILS;
      this.details = details;
      this.exid = exid;
      this.requestId = requestId;
      this.requestIdentifier = requestIdentifier;
    }
  }

  public static final class TokenDetails {
    public final DetailType type;
    public final String authToken;
    public final String refreshToken;

    public TokenDetails(String authToken, String refreshToken) {
      this.type = DetailType.TOKEN;
      this.authToken = authToken;
      this.refreshToken = refreshToken;
    }
  }

  public static final class TokenMessage {
    public final MessageType type;
    public final TokenDetails details;
    public final String exid;
    public final int requestId;
    public final int requestIdentifier;

    public TokenMessage(
        TokenDetails details,
        String exid,
        int requestId,
        int requestIdentifier) {
      this.type = MessageType.LOGIN_DETAILS;
      this.details = details;
      this.exid = exid;
      this.requestId = requestId;
      this.requestIdentifier = requestIdentifier;
    }
  }
}
