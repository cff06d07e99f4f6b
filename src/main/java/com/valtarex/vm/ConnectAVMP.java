package com.valtarex.vm;

public class ConnectAVMP
{
    public static void main(String[] args)
    {
    }
}
