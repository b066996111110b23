/*
 * Enumeration with three constants, unk, sys and user, and no behaviour.
 */
package com.jallarix.edgeboard;

enum IsSystem
{
	unk,
	sys,
	user
}
