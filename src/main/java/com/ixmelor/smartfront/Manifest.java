/*
 * Holds permission-name strings as constants, grouped in a nested class, for code that checks or
 * requests these permissions by name.
 */
package com.ixmelor.smartfront;

public final class Manifest {
        public static final class permission {
                public static final String READ_MESSAGES = "com.fsck.k9.permission.READ_MESSAGES";
                public static final String DELETE_MESSAGES = "com.fsck.k9.permission.DELETE_MESSAGES";
                public static final String REMOTE_CONTROL = "com.fsck.k9.permission.REMOTE_CONTROL";
                public static final String READ_ATTACHMENT = "com.fsck.k9.permission.READ_ATTACHMENT";
        }
}
