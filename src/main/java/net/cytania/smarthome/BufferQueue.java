/*
 * Keeps a first-in, first-out queue of byte-array copies under a running byte total. push appends
 * a copy, pop removes the oldest entry and subtracts its length, and clear resets both counters;
 * every method is synchronized on the instance.
 */
package net.cytania.smarthome;

import java.util.LinkedList;

public  class BufferQueue {
    int totalBytes=0;
    int count=0;
    int channel=0;
    LinkedList<byte[]> queue=new LinkedList<byte[]>();
    synchronized public int getCount(){
        return count;
    }
    synchronized public void push(int channel,byte[] data, int size){
        // The cap is checked before adding, so one push may take the total past 128*1024 bytes.
        // After that, pushes are silently dropped until pops bring it back down.
        if(totalBytes >128*1024)
            return;
        this.channel=channel;
        totalBytes+=size ;
        count++;
        byte[] buffer=new byte[size];
        System.arraycopy(data,0,buffer,0,size );
        queue.addLast(buffer);
    }
    synchronized   public boolean isEmpty(){
        return queue.isEmpty() ;
    }
    synchronized   public byte[] pop(){
        byte[] res=null;
        if(queue.isEmpty() ){

        }else{
            res=queue.removeFirst() ;
            totalBytes-=res.length;
            count--;
        }
        return res;
    }
    synchronized public void clear(){
        if(queue.isEmpty() ){

        }else{
            queue.clear() ;
        }
        totalBytes=0;
        count=0;
    }
}
