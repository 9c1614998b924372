// Part of the stand-in for the Baidu map SDK: a result type no search here produces.
package com.baidu.mapapi;

public class MKBusLineResult {
}
