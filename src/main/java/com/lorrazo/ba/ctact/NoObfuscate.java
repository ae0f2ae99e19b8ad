package com.lorrazo.ba.ctact;

/*
 * 不用再混淆处理的声明接口，实现此接口的类，其继承的方法不进行混淆处理
 */
public interface NoObfuscate {

}
