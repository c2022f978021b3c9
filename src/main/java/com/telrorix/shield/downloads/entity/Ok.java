/*
 * An empty class: an instance carries no data at all.
 */
package com.telrorix.shield.downloads.entity;

public class Ok {
}
