/*
 * Stand-in for AndPermission's result callback (com.yanzhenjie.permission.Action):
 * told the permissions that were granted, or those that were refused.
 */
package com.yanzhenjie.permission;

import java.util.List;

public interface Action {
	void onAction(List<String> permissions);
}
