/*
 * Empty class declaring no fields or methods, so its instances carry no state.
 */
package com.telrorix.video.beacon.entity;

public class VOID { }
