// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging): its push
// server can't be reached here, so the stand-in issues this install's registration token itself,
// once, random and URL-safe, as the server would.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private String token;

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public synchronized Task<String> getToken() {
    if (token == null) {
      byte[] bytes = new byte[48];
      new SecureRandom().nextBytes(bytes);
      token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    return Tasks.forResult(token);
  }
}
