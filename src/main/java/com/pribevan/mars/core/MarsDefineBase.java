package com.pribevan.mars.core;

/**
 * Base of MarsDefine. It holds no members: MarsDefine's own fields are all its callers use.
 */
public class MarsDefineBase {
}
