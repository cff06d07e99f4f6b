/*
 * Two per-key tests: whether a key code is accepted and whether it is consumed.
 */
package com.valtarex.kvm.render.listener;

public interface KeyFilter
{
	public boolean acceptsKey(int key);
	public boolean consumesKey(int key);
}
