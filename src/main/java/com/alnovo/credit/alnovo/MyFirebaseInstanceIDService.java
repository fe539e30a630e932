/*
 * Subclasses Firebase's instance-ID service without overrides, keeping only inherited behavior.
 */
package com.alnovo.credit.alnovo;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
