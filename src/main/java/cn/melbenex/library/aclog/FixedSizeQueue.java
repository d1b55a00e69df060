/*
 * Keeps only the newest fixedSize elements, dropping the oldest from the head as new ones are
 * appended. All access goes through methods synchronized on the instance, and reads by index
 * return null rather than throwing when the index is out of range.
 */
package cn.melbenex.library.aclog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class FixedSizeQueue<E> {
	
    private List<E> elements=new LinkedList<E>();
    private int fixedSize;

    /**
     * A size of zero or less throws IllegalArgumentException.
     */
    public FixedSizeQueue(int fixedSize) {
        this.fixedSize = fixedSize;
        if(fixedSize<=0){
        	throw new IllegalArgumentException();
        }
    }

    public synchronized void offer(E e){
        this.elements.add(e);
        // With fixedSize 3, offering a, b, c, d leaves b, c, d.
        while(this.elements.size()>this.fixedSize){
            this.elements.remove(0);
        }
    }
    
    public synchronized E element(int location){
    	return getElementAt(location);
    }
    
    /**
     * Out-of-range indexes are ignored.
     */
    synchronized void removeAt(int location){
    	if(elements!=null && location>=0 && location<elements.size()){
    		elements.remove(location);
    	}
    }
    
    private E getElementAt(int location){
    	if(elements!=null && location>=0 && location<elements.size()){
    		return elements.get(location);
    	}else{
    		return null;
    	}
    }
    
    /**
     * Returns the oldest element, or null when the queue is empty.
     */
    public synchronized E peek(){
    	if(this.elements.size()>0){
    		return getElementAt(0);
    	}else{
    		return null;
    	}
    }

    public synchronized int size(){
        return this.elements.size();
    }
    
    /**
     * 得到最后两个元素<br>
     * 需要特别说明的是，如果队列长度小于2，则需要检查getLastTwoElement()的长度
     * @return 长度小于2的List容器
     */
    public synchronized List<E> getLastTwoElement(){
    	// Newest element first: for a, b, c the result is [c, b], and an empty queue gives an
    	// empty list.
    	List<E> res = new ArrayList<E>(2);
    	int size =this.elements.size();
    	if(size >= 2){
    		res.add(getElementAt(size-1));
    		res.add(getElementAt(size-2));
    	}else if(size == 1){
    		res.add(getElementAt(size-1));
    	}
    	return res;
    }
}
