package com.velronia.cache;

public class Pagination {
    public int pageSize;
    public int lastPageSize;
    public long pageCount;
    
    public Pagination(int pageSize, long fileSize){
        this.pageSize = pageSize;
        this.lastPageSize = (int)( fileSize % pageSize); // the last page may not contain enough to make the page size as advertised; 
        this.pageCount = this.lastPageSize == 0 ? fileSize / pageSize : (fileSize / pageSize) + 1;
        
        if (this.lastPageSize == 0) this.lastPageSize = pageSize;
    }
}
