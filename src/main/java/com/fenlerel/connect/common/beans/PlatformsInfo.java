package com.fenlerel.connect.common.beans;

import java.util.Date;
import java.util.HashMap;

/**
 * Platform name to the date of the account's last sign-in there.
 */
public class PlatformsInfo extends HashMap<String, Date> {
}
