package com.telsabex.videoclip.model;

/**
 * One picture of the home page's VIP ad carousel. The carousel keeps a list of them; nothing fills it.
 */
public class ADInfo {
}
