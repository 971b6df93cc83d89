/*
 * Hands callers a Service for a name and config without exposing ServiceImpl.
 */
package br.com.fenlevex.curio;

public final class CurioFactory {

    public static Service createCurioService(String name, CurioConfig curioConfig){
        return new ServiceImpl(name,curioConfig);
    }

    private CurioFactory(){
    }
}
