package com.google.firebase.storage;

import java.io.File;

/**
 * Replacement for Firebase Storage, which is not served: the bucket is a local folder, taken from
 * the system property firebase.storage.root and else the temp folder.
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.root",
                System.getProperty("java.io.tmpdir"))));
    }
}
